/*
 * Gson model for the premium section: an optional email and code, plus an expiry.
 */
package dev.google.ytvclib.data.network

import com.google.gson.annotations.SerializedName

data class Coupon(
    @SerializedName("email")
    val email: String? = null,
    @SerializedName("code")
    val code: String? = null,

    @SerializedName("expire_at")
    val expireAt: Long = 0L
)
