// Stand-in for the StartApp (Start.io) full-page ad: a load always fails (no fill), so it is never
// ready and showAd shows nothing.
package com.startapp.sdk.adsbase

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.startapp.sdk.adsbase.adlisteners.AdEventListener

open class Ad

class StartAppAd(private val context: Context) : Ad() {
    enum class AdMode { AUTOMATIC, FULLPAGE }

    fun loadAd(mode: AdMode, listener: AdEventListener) {
        Handler(Looper.getMainLooper()).post { listener.onFailedToReceiveAd(this) }
    }

    fun isReady(): Boolean = false

    fun showAd(): Boolean = false

    companion object {
        @JvmStatic
        fun disableSplash() {}
    }
}
