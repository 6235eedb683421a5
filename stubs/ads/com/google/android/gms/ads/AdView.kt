// Stand-in for the Google Mobile Ads SDK banner view: never fills.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    fun setAdSize(size: AdSize) {}

    fun loadAd(request: AdRequest) {
        MobileAds.post { adListener?.onAdFailedToLoad(LoadAdError.noFill()) }
    }
}
