/*
 * Startup settings that Gson reads from short JSON keys; an absent key leaves null or 0.
 */
package dev.google.ytvclib.data.network

import com.google.gson.annotations.SerializedName

data class StartApp(
    @SerializedName("app_id") val appId: String? = null,
    @SerializedName("snm") val showNoMore: Long = 0,
    @SerializedName("pm") val perMinute: Long = 0
)
