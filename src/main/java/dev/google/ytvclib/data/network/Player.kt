/*
 * Holds one player entry that Gson fills from the annotated JSON keys; every field has a default,
 * so a missing key leaves null or 0.
 */
package dev.google.ytvclib.data.network

import com.google.gson.annotations.SerializedName

/**
 * The JSON key "package" maps to packageName because package is a Kotlin keyword.
 */
data class Player(
    @SerializedName("ip")  val ip: String? = null,
    @SerializedName("wmp") val wmp: String? = null,
    @SerializedName("wmv") val wmv: String? = null,

    @SerializedName("type") val type: Int = 0,
    @SerializedName("package") val packageName: String? = null,
    @SerializedName("link") val link: String? = null,
    @SerializedName("msg") val msg: String? = null,
    @SerializedName("tw") val tw: String? = null
)
