/*
 * Stream list response: data holds the streams, servers maps string keys to string lists, and both
 * are null when absent.
 */
package dev.google.ytvclib.data.network

import com.google.gson.annotations.SerializedName
import dev.google.ytvclib.data.model.Stream

data class StreamsResponse(
    @SerializedName("data") val data: List<Stream>? = null,
    @SerializedName("servers") val servers: Map<String, List<String>>? = null
)
