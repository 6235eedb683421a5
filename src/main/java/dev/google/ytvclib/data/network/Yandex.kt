/*
 * Holds four values that Gson maps from the short JSON keys banner, interstitial, snm and pm; the
 * two text fields may be null.
 */
package dev.google.ytvclib.data.network

import com.google.gson.annotations.SerializedName

data class Yandex(
    @SerializedName("banner") val banner: String? = null,
    @SerializedName("interstitial") val interstitial: String? = null,
    @SerializedName("snm") val showNoMore: Long = 0,
    @SerializedName("pm") val perMinute: Long = 0
)
