package dev.google.ytvclib.data.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.HashMap

/**
 * One playable source from the stream API. Every field has a default, so Gson uses the no-arg
 * constructor and absent keys keep these values.
 */
data class Stream(
    @SerializedName("name") val name: String = "",
    @SerializedName("url") val url: String = "",
    @SerializedName("url_type") val urlType: Int = 0,
    @SerializedName("host") val host: String? = null,
    @SerializedName("user_agent") val userAgent: String? = null,
    @SerializedName("headers") val headers: Map<String, String>? = null,
    @SerializedName("drm") val drm: DrmInfo? = null
) : Parcelable {
    /**
     * Fields are read in write order: name, url, urlType, host, userAgent, headers, drm.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readHashMap(HashMap::class.java.classLoader) as? HashMap<String, String>,
        parcel.readParcelable(DrmInfo::class.java.classLoader)
    )
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(url)
        parcel.writeInt(urlType)
        parcel.writeString(host)
        parcel.writeString(userAgent)
        parcel.writeMap(headers)
        parcel.writeParcelable(drm, flags)
    }
    override fun describeContents() = 0
    companion object CREATOR : Parcelable.Creator<Stream> {
        override fun createFromParcel(parcel: Parcel) = Stream(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Stream>(size)
    }
}
