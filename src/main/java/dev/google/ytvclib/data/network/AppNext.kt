/*
 * Gson model holding a single optional id, left null when absent.
 */
package dev.google.ytvclib.data.network

import com.google.gson.annotations.SerializedName

data class AppNext(
    @SerializedName("id")
    val id: String? = null
)
