package dev.google.ytvplayer

import android.app.Application
import com.google.android.gms.ads.MobileAds
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK
import dev.google.ytvclib.app.AppLog
import dev.google.ytvclib.data.network.NetworkModule
import dev.google.ytvplayer.core.ConfigStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class YtvApp : Application() {

    /**
     * SupervisorJob keeps one failed child from cancelling the others. The scope is never
     * cancelled, so it lives as long as the process.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        AppLog.init(this, "ytvplayer.log")
        AppLog.i("YtvApp.onCreate")

        // Both stores must be initialized before initStartApp, which reads the cached config and
        // calls NetworkModule.api.
        NetworkModule.init(this)
        // ConfigStore caches the API config for use across the app.
        ConfigStore.init(this)

        // Google AdMob SDK init.
        MobileAds.initialize(this) {}

        // Start.io SDK init (appId from local cache, refreshed from server).
        initStartApp()
    }

    /**
     * Initializes the Start.io / StartApp SDK.
     * 1. Uses the cached appId if available.
     * 2. Re-fetches config from the API in the background and re-inits with the fresh value.
     */
    private fun initStartApp() {
        // Runs on the main thread with only the cached appId. Failures are logged so startup
        // continues.
        try {
            val cached = ConfigStore.getConfig()?.ad?.startApp?.appId
            if (!cached.isNullOrBlank()) {
                StartAppSDK.init(this, cached)
                StartAppAd.disableSplash()
                AppLog.i("YtvApp StartApp initialized id=$cached")
            } else {
                AppLog.w("YtvApp StartApp appId empty, skipping init")
            }
        } catch (t: Throwable) {
            AppLog.e("YtvApp initStartApp failed", t)
        }

        // Config is saved before the re-init, so the next launch gets the fresh appId even if init
        // throws.
        scope.launch {
            try {
                val config = NetworkModule.api.getConfig().data
                ConfigStore.saveConfig(config)
                // Store the content host returned by the API.
                NetworkModule.setStreamApiHost(config.contentApi)
                val freshId = config.ad?.startApp?.appId
                if (!freshId.isNullOrBlank()) {
                    StartAppSDK.init(this@YtvApp, freshId)
                    StartAppAd.disableSplash()
                    AppLog.i("YtvApp StartApp re-initialized id=$freshId")
                }
            } catch (t: Throwable) {
                AppLog.e("YtvApp re-fetch config failed", t)
            }
        }
    }
}
