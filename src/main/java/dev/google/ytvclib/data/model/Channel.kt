/*
 * Holds a channel's numeric id, name and logo and makes it Parcelable so it can be passed between
 * Android components.
 */
package dev.google.ytvclib.data.model

import android.os.Parcel
import android.os.Parcelable

data class Channel(val id: Long, val name: String, val logo: String) : Parcelable {
    /**
     * Reads the fields in the order writeToParcel writes them, and a null string becomes empty.
     */
    constructor(parcel: Parcel) : this(parcel.readLong(), parcel.readString() ?: "", parcel.readString() ?: "")
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id); parcel.writeString(name); parcel.writeString(logo)
    }
    override fun describeContents() = 0
    companion object CREATOR : Parcelable.Creator<Channel> {
        override fun createFromParcel(parcel: Parcel) = Channel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Channel>(size)
    }
}
