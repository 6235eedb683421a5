/*
 * Gson model for the navigation section, holding one optional string per named service, contact or
 * share key, each null when absent.
 */
package dev.google.ytvclib.data.network

import com.google.gson.annotations.SerializedName

data class Nav(
    @SerializedName("facebook")
    val facebook: String? = null,
    @SerializedName("instagram")
    val instagram: String? = null,
    @SerializedName("youtube")
    val youtube: String? = null,
    @SerializedName("twitter")
    val twitter: String? = null,
    @SerializedName("telegram")
    val telegram: String? = null,
    @SerializedName("email")
    val email: String? = null,
    @SerializedName("share")
    val share: String? = null,

    @SerializedName("privacy_policy")
    val privacyPolicy: String? = null
)
