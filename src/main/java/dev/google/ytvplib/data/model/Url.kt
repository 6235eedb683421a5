/*
 * A stored link with title, url and ua strings, kept as a Room row in urls and passed between
 * components as a Parcelable.
 */
package dev.google.ytvplib.data.model

import android.os.Parcel
import android.os.Parcelable

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "urls")
data class Url(
    val title: String,
    val url: String,
    val ua: String,
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
) : Parcelable {

    /**
     * Reads the three strings in the order writeToParcel writes them; null strings become empty,
     * and id is not in the parcel, so it comes back as 0.
     */
    constructor(parcel: Parcel) : this(
        title = parcel.readString().orEmpty(),
        url = parcel.readString().orEmpty(),
        ua = parcel.readString().orEmpty(),
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(url)
        parcel.writeString(ua)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Url> {
        override fun createFromParcel(parcel: Parcel): Url = Url(parcel)
        override fun newArray(size: Int): Array<Url?> = arrayOfNulls(size)
    }
}
