/*
 * Envelope that carries the Config under the JSON data key.
 */
package dev.google.ytvclib.data.network

import com.google.gson.annotations.SerializedName

data class ConfigResponse(
    @SerializedName("data")
    val data: Config
)
