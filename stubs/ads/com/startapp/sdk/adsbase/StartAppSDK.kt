// Stand-in for the StartApp (Start.io) SDK, which no registry serves: only the members this app
// calls. It records the app id and never has an ad to show.
package com.startapp.sdk.adsbase

import android.content.Context

object StartAppSDK {
    @Volatile var appId: String? = null
        private set

    @JvmStatic
    @JvmOverloads
    fun init(context: Context, appId: String, returnAds: Boolean = true) {
        this.appId = appId
    }
}
