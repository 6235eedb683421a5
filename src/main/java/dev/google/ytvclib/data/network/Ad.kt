package dev.google.ytvclib.data.network

import com.google.gson.annotations.SerializedName

/**
 * adType picks the banner (0 none, 1 StartApp, other AdMob); adTypeFull picks the full-screen ad
 * (0 none), shown every adFullPosi-th player start. Missing numbers read 0.
 */
data class Ad(
    @SerializedName("ad_type") val adType: Int = 0,
    @SerializedName("ad_type_full") val adTypeFull: Int = 0,
    @SerializedName("ad_full_posi") val adFullPosi: Int = 0,
    @SerializedName("startapp") val startApp: StartApp? = null,
    @SerializedName("admob") val adMob: AdMob? = null
)
