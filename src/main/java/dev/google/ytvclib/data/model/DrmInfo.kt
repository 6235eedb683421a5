/*
 * Carries a DRM license, a type and an optional request-property map. Gson fills license and type
 * through their serialized names, and the Parcelable code writes and reads all three fields in a
 * fixed order so the object can be passed between components.
 */
package dev.google.ytvclib.data.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.HashMap

data class DrmInfo(
    @SerializedName("license") val license: String?,
    @SerializedName("type") val type: String?,
    val requestProperties: HashMap<String, String>?
) : Parcelable {
    /**
     * The read order must mirror writeToParcel: license, then type, then the map, and a null map
     * stays null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(), 
        parcel.readString(),
        parcel.readHashMap(HashMap::class.java.classLoader) as? HashMap<String, String>
    )
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(license)
        parcel.writeString(type)
        // Written as a map so it matches readHashMap in the parcel constructor
        parcel.writeMap(requestProperties as Map<*, *>?)
    }
    override fun describeContents() = 0
    companion object CREATOR : Parcelable.Creator<DrmInfo> {
        override fun createFromParcel(parcel: Parcel) = DrmInfo(parcel)
        override fun newArray(size: Int) = arrayOfNulls<DrmInfo>(size)
    }
}
