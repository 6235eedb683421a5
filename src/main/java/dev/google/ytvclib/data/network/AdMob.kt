package dev.google.ytvclib.data.network

import com.google.gson.annotations.SerializedName

/**
 * AdMob unit ids; a missing key leaves the id null.
 */
data class AdMob(
    @SerializedName("banner") val banner: String? = null,
    @SerializedName("interstitial") val interstitial: String? = null
)
