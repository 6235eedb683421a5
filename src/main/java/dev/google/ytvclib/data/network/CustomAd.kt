/*
 * Gson model for custom ad settings, mapping the short JSON keys snm and pm onto showNoMore and
 * perMinute.
 */
package dev.google.ytvclib.data.network

import com.google.gson.annotations.SerializedName

data class CustomAd(
    @SerializedName("banner")
    val banner: String? = null,
    @SerializedName("full")
    val full: String? = null,

    @SerializedName("snm")
    val showNoMore: Long = 0L,

    @SerializedName("pm")
    val perMinute: Long = 0L
)
