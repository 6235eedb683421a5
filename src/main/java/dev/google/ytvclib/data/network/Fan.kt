/*
 * Same shape as CustomAd, but with interstitial in place of full; snm and pm map the same way.
 */
package dev.google.ytvclib.data.network

import com.google.gson.annotations.SerializedName

data class Fan(
    @SerializedName("banner")
    val banner: String? = null,
    @SerializedName("interstitial")
    val interstitial: String? = null,

    @SerializedName("snm")
    val showNoMore: Long = 0L,

    @SerializedName("pm")
    val perMinute: Long = 0L
)
