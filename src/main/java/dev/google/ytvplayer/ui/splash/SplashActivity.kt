package dev.google.ytvplayer.ui.splash

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK
import dev.google.ytvclib.app.AppLog
import dev.google.ytvclib.data.model.Stream
import dev.google.ytvclib.data.network.Config
import dev.google.ytvclib.data.network.NetworkModule
import dev.google.ytvclib.ui.main.PlayerActivity
import dev.google.ytvplayer.R
import dev.google.ytvplayer.core.ConfigStore
import dev.google.ytvplayer.ui.home.HomeActivity
import dev.google.ytvplayer.ui.update.UpdateActivity
import kotlinx.coroutines.launch

/**
 * Splash screen.
 *
 * Two paths:
 *  - Normal launch: fetch config, gate updates, open [HomeActivity].
 *  - External launch carrying `id` and `EVENT_TYPE_KEY` extras: fetch config,
 *    resolve the stream and open [PlayerActivity] directly.
 */
class SplashActivity : AppCompatActivity() {

    /**
     * These keys are read from the incoming intent and written back under the same names onto the
     * PlayerActivity intent, so renaming one changes what both sides see.
     */
    private companion object {
        const val EXTRA_ID      = "id"
        const val EXTRA_TYPE    = "EVENT_TYPE_KEY"
        const val EXTRA_STREAMS   = "streams"
        const val EXTRA_RESUME_MS = "RESUME_MS"

        /**
         * Extra carrying the ids of streams queued after the current one
         * (a `LongArray`), forwarded to [PlayerActivity] when non-empty.
         */
        const val EXTRA_NEXT_IDS = "NEXT_STREAM_IDS"

        /**
         * Extra carrying the display names of queued streams (a `String` array),
         * forwarded to [PlayerActivity] when non-empty.
         */
        const val EXTRA_NEXT_NAMES = "NEXT_STREAM_NAMES"

        /**
         * Only TYPE_EVENT and TYPE_STREAM select their own lookup in handleExternal. TYPE_CHANNEL,
         * 0 and any unknown value all fall through to the channel lookup.
         */
        const val TYPE_CHANNEL = 1
        const val TYPE_EVENT   = 2
        const val TYPE_STREAM  = 3
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLog.i("SplashActivity.onCreate action=${intent.action} data=${intent.data} component=${intent.component}")
        logIncomingExtras()
        setContentView(R.layout.activity_splash)

        // getLongExtra returns 0L when the extra is missing, so 0 means "no id". A caller that
        // sends id 0 therefore gets the normal launch. A missing type defaults to 0, which
        // resolves as a channel.
        val id   = intent.getLongExtra(EXTRA_ID, 0L)
        val type = intent.getIntExtra(EXTRA_TYPE, 0)

        if (id != 0L) {
            // External launch: resolve stream then play.
            handleExternal(type, id)
        } else {
            // Normal launch: fetch config, gate updates, open HomeActivity.
            lifecycleScope.launch {
                // runCatching turns a network or parse failure into a failed Result instead of a
                // crash. On failure the update gate is skipped and control still reaches
                // HomeActivity below.
                val result = runCatching { NetworkModule.api.getConfig() }
                    .also { it.exceptionOrNull()?.let { e -> AppLog.e("SplashActivity getConfig failed", e) } }

                if (result.isSuccess) {
                    AppLog.i("SplashActivity config loaded")
                    // A successful call whose data is null also skips host setup and the update
                    // check, and falls through to HomeActivity.
                    val cfg = result.getOrNull()?.data
                    if (cfg != null) {
                        // The stream API host is set from the config before any navigation, so
                        // later streamApi calls made in this process go to the config's content
                        // host.
                        NetworkModule.setStreamApiHost(cfg.contentApi)
                        ConfigStore.saveConfig(cfg)
                        if (requiresUpdate(cfg)) {
                            openUpdate(cfg)
                            return@launch
                        }
                    }
                }

                // This is reached on a fetch failure, on null data, or when no update is needed.
                // finish() keeps the splash out of the back stack.
                startActivity(Intent(this@SplashActivity, HomeActivity::class.java))
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                finish()
            }
        }
    }

    // region external launch

    private fun logIncomingExtras() {
        val extras = intent.extras
        if (extras == null) {
            AppLog.i("SplashActivity incoming extras: <none>")
            return
        }
        AppLog.i("SplashActivity incoming extras (from caller): ${extras.size()} item(s)")
        for (key in extras.keySet()) {
            val value = extras.get(key)
            AppLog.i("  extra[$key]=$value")
        }
    }

    private fun handleExternal(type: Int, id: Long) {
        AppLog.i("SplashActivity external launch type=$type id=$id")
        lifecycleScope.launch {
            // A failed config fetch is ignored; the stream is still resolved.
            val config = runCatching { NetworkModule.api.getConfig().data }.getOrNull()
            // Config is applied before the stream lookup below, so a fetched contentApi host is
            // already in place when streamApi is called. If an update is required, the external
            // request is dropped in favour of UpdateActivity.
            config?.let {
                NetworkModule.setStreamApiHost(it.contentApi)
                ConfigStore.saveConfig(it)
                if (requiresUpdate(it)) {
                    openUpdate(it)
                    return@launch
                }
                // The ad SDK is initialised only when the config carries a non-blank app id, and
                // its splash ad is turned off straight after init.
                val appId = it.ad?.startApp?.appId
                if (!appId.isNullOrBlank()) {
                    StartAppSDK.init(this@SplashActivity, appId)
                    StartAppAd.disableSplash()
                }
            }

            val response = runCatching {
                // The id is passed as a decimal string. For example, type=2 with id=42 calls
                // getEvent("42"), and type=5 with id=42 calls getChannel("42").
                when (type) {
                    TYPE_EVENT  -> NetworkModule.streamApi.getEvent(id.toString())
                    TYPE_STREAM -> NetworkModule.streamApi.getStream(id.toString())
                    else        -> NetworkModule.streamApi.getChannel(id.toString())
                }
            }.getOrElse {
                // Any lookup failure sends the user to HomeActivity rather than leaving the splash
                // on screen.
                AppLog.e("SplashActivity resolve stream failed", it)
                openAndFinish(Intent(this@SplashActivity, HomeActivity::class.java))
                return@launch
            }

            // A null data field is treated the same as an empty list, and both lead to
            // HomeActivity.
            val streams = response.data ?: emptyList()

            if (streams.isEmpty()) {
                AppLog.w("SplashActivity external stream empty")
                openAndFinish(Intent(this@SplashActivity, HomeActivity::class.java))
                return@launch
            }

            play(streams, id, type)
        }
    }

    private fun play(streams: List<Stream>, id: Long, type: Int) {
        // streams.first() cannot throw here, because handleExternal only calls play after checking
        // that the list is not empty.
        AppLog.i(
            "SplashActivity.resolved streams=${streams.size} " +
            "first=${streams.first().name} urlType=${streams.first().urlType} url=${streams.first().url}"
        )
        // Log every stream's name, User-Agent and headers.
        streams.forEachIndexed { i, s ->
            AppLog.i(
                "SplashActivity stream[$i] name=${s.name} " +
                "ua=${s.userAgent} headers=${s.headers}"
            )
        }
        // The list is copied into an ArrayList because putParcelableArrayListExtra accepts only
        // that type. The resume position is forwarded with a default of 0 when the caller sent
        // none.
        val playerIntent = Intent(this, PlayerActivity::class.java)
            .putParcelableArrayListExtra(EXTRA_STREAMS, ArrayList(streams))
            .putExtra(EXTRA_ID,   id)
            .putExtra(EXTRA_TYPE, type)
            .putExtra(EXTRA_RESUME_MS, intent.getLongExtra(EXTRA_RESUME_MS, 0L))
        // A missing or empty queue is left out entirely, so the player sees the extra as absent
        // rather than as an empty array.
        intent.getLongArrayExtra(EXTRA_NEXT_IDS)?.takeIf { it.isNotEmpty() }?.let {
            playerIntent.putExtra(EXTRA_NEXT_IDS, it)
        }
        intent.getStringArrayExtra(EXTRA_NEXT_NAMES)?.takeIf { it.isNotEmpty() }?.let {
            playerIntent.putExtra(EXTRA_NEXT_NAMES, it)
        }
        openAndFinish(playerIntent)
    }

    // endregion

    // region update gate

    private fun currentVersionCode(): Int = try {
        // If the package lookup throws NameNotFoundException, the installed version reads as 0, so
        // any remote versionCode above 0 then counts as newer.
        packageManager.getPackageInfo(packageName, 0).versionCode
    } catch (_: PackageManager.NameNotFoundException) {
        0
    }

    private fun requiresUpdate(cfg: Config): Boolean {
        val app = cfg.app ?: return false
        // For example, installed 12 and remote 13 requires an update, while remote 12 or 11 does
        // not. A config without an app section never forces an update.
        return app.versionCode > currentVersionCode()
    }

    private fun openUpdate(cfg: Config) {
        // Both callers reach this only after requiresUpdate returned true, which already implies
        // app is non-null. The early return keeps the function from crashing if it is called
        // otherwise.
        val app = cfg.app ?: return
        AppLog.i("SplashActivity update required current=${currentVersionCode()} remote=${app.versionCode}")
        // UpdateActivity receives these extras under literal string keys, not the companion
        // constants, so both sides must keep the same spelling.
        startActivity(
            Intent(this, UpdateActivity::class.java)
                .putExtra("message", app.updateMsg)
                .putExtra("download_link", app.downloadLink)
                .putExtra("new_version", app.versionCode)
                .putExtra("current_version", currentVersionCode())
        )
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }

    // endregion

    private fun openAndFinish(intent: Intent) {
        // This is the shared exit for the external path. It uses the same fade transition and
        // finish() as the other exits, so the splash never stays in the back stack.
        startActivity(intent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }
}
