/*
 * Gson model for the whole config payload; each section is nullable and defaults to null, so any
 * absent key stays null.
 */
package dev.google.ytvclib.data.network

import com.google.gson.annotations.SerializedName

data class Config(
    @SerializedName("app")
    val app: App? = null,
    @SerializedName("nav")
    val nav: Nav? = null,
    @SerializedName("player")
    val player: Player? = null,
    @SerializedName("ad")
    val ad: Ad? = null,
    @SerializedName("premium")
    val premium: Coupon? = null,
    @SerializedName("content_api")
    val contentApi: String? = null
)
