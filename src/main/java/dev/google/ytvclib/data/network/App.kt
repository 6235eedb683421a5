/*
 * Gson model for the app block of the config, mapping snake_case JSON keys onto Kotlin properties.
 */
package dev.google.ytvclib.data.network

import com.google.gson.annotations.SerializedName

data class App(
    @SerializedName("version_code")
    val versionCode: Int,
    @SerializedName("update_msg")
    val updateMsg: String,
    @SerializedName("download_link")
    val downloadLink: String,
    @SerializedName("gtId")
    val gtId: String
)
