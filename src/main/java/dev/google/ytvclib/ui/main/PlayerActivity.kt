/*
 * Plays a video stream in an ExoPlayer inside a full-screen activity. What it plays comes from the
 * caller's extras: a ready list of Stream objects, a direct URL, or a type and id that are fetched
 * from the stream API. Each list entry passes through playStreamOrRoute, which sends some streams
 * to YtActivity or WebActivity and hands the rest to playStream, startStreaming and
 * initializePlayer. On a playback error, onPlayerError first retries a 403 with other user agent
 * and header pairs, then sends never-ready web-page URLs to the WebView, then re-prepares a stream
 * that stopped after playing, and last fails over to the next stream or shows an error. For
 * stream-type content the position is saved per id in shared preferences and re-applied once a new
 * player reaches READY, and a full-screen ad or countdown overlay may cover the first start of
 * each content.
 */
package dev.google.ytvclib.ui.main

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK
import com.startapp.sdk.adsbase.adlisteners.AdEventListener
import dev.google.ytvclib.app.AppLog
import dev.google.ytvclib.data.model.DrmInfo
import dev.google.ytvclib.data.model.Stream
import dev.google.ytvclib.data.network.Ad
import dev.google.ytvclib.data.network.NetworkModule
import dev.google.ytvclib.ui.dlna.ControlActivity
import dev.google.ytvplayer.core.ConfigStore
import dev.google.ytvplayer.R
import kotlinx.coroutines.launch

class PlayerActivity : AppCompatActivity(), Player.Listener {
    companion object {
        const val EVENT_TYPE_KEY = "EVENT_TYPE_KEY"
        private const val DATA_STREAM = "data"
        const val EXTRA_STREAMS = "streams"
        const val EXTRA_RESUME_MS = "RESUME_MS"
        const val ACTION_STREAMS_UPDATE = "dev.google.ytvclib.UPDATE_STREAMS"
        const val EXTRA_NEXT_IDS = "NEXT_STREAM_IDS"
        const val EXTRA_NEXT_NAMES = "NEXT_STREAM_NAMES"
        private const val PREFS_RESUME = "player_resume"
        private const val TYPE_CHANNEL = 1
        private const val TYPE_EVENT = 2
        private const val TYPE_STREAM = 3
        private const val EXTRA_URL = "url"
        private const val TYPE_DIRECT = 3
        private const val DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; Android 14; Pixel 8 Pro) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
        /**
         * Resume targets below 5 s are dropped by applyPendingResume, so playback that barely
         * began starts from zero instead of seeking.
         */
        private const val MIN_RESUME_MS = 5000L
        /**
         * If no READY state arrives within 25 s of a startStreaming call, bufferingWatchdog fails
         * over.
         */
        private const val BUFFERING_WATCHDOG_MS = 25000L
        /**
         * Only used after the stream has reached READY: a bad HTTP status is re-prepared up to 3
         * times, 2 s apart, before failover.
         */
        private const val MAX_STREAM_STOP_RETRIES = 3
        private const val STREAM_STOP_RETRY_DELAY_MS = 2000L
        /**
         * isWebPageUrl treats a path ending in any of these as media, and checks them before the
         * web-page suffixes.
         */
        private val MEDIA_EXTENSIONS = listOf(
            ".m3u8", ".mpd", ".mp4", ".mkv", ".ts", ".m4v", ".webm",
            ".flv", ".mov", ".m3u", ".mp3", ".aac"
        )
        private const val RESUME_SAVE_INTERVAL_MS = 5000L
        /**
         * Preferences file holding how many more qualifying starts remain before the next
         * full-screen ad.
         */
        private const val AD_POSI_PREF = "ad_full_remaining"
        /**
         * The countdown overlay lasts 6 s and ticks once per second.
         */
        private const val AD_DURATION_SEC = 6L
    }

    /**
     * Counts re-prepares after a bad HTTP status. It is reset on READY, on ENDED and by every
     * playStream.
     */
    private var streamStopRetries = 0
    /**
     * Set when onPlayerError hands the URL to the WebView, so neither the watchdog nor a later
     * error routes again.
     */
    private var routedToWeb = false
    /**
     * True once the current stream has reached READY. It decides between the never-ready paths
     * (watchdog, web fallback) and the stopped-stream retry.
     */
    private var everReady = false

    private fun logIncomingExtras() {
        val bundle = intent.extras
        if (bundle == null) {
            AppLog.i("PlayerActivity incoming extras: <none>")
            return
        }
        AppLog.i("PlayerActivity incoming extras (from caller): ${bundle.size()} item(s)")
        for (key in bundle.keySet()) {
            AppLog.i("  extra[$key]=${bundle.get(key)}")
        }
    }

    private lateinit var playerView: PlayerView
    private var player: ExoPlayer? = null
    /**
     * Failover finds the current position in streams by matching this against each url, so when
     * two entries share a URL the first one counts.
     */
    private var streamUrl = ""
    /**
     * Find/replace pairs applied to every request URI in initializePlayer's ResolvingDataSource.
     */
    private var urlSwaps: List<Pair<String, String>> = emptyList()
    /**
     * Resume saving and seeking happen only when this is TYPE_STREAM.
     */
    private var contentType = 0
    private var userAgent: String? = null
    private var streamHeaders: Map<String, String>? = null
    private var streamDrm: DrmInfo? = null
    /**
     * Index into headerCandidates used by the next initializePlayer, clamped there to the list's
     * range.
     */
    private var headerAttempt = 0
    /**
     * Ties 403 retries to one URL. Only prepareStream sets it, so a URL opened directly from the
     * extras is never retried with other headers.
     */
    private var retryingUrl: String? = null
    /**
     * Raw value handed to PlayerView.resizeMode, cycled 0 to 3 by toggleResizeMode.
     */
    private var resizeModeApplied = 0
    /**
     * Key for the saved positions ("pos_<id>") and the entry looked up in episodeChain; 0 means no
     * id.
     */
    private var currentStreamId = 0L
    internal var streams: List<Stream> = emptyList()
    private var streamAdapter: StreamAdapter? = null
    /**
     * Once the user taps a stream in the list, automatic failover stops and errors are shown
     * instead.
     */
    private var userPickedStream = false

    /**
     * Ordered (id, name) pairs from the extras, driving the previous and next episode buttons.
     */
    private var episodeChain: List<Pair<Long, String>> = emptyList()

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null whenever no receiver is registered. This guards against registering twice and against
     * unregistering twice.
     */
    private var streamsUpdater: BroadcastReceiver? = null

    /**
     * Names are paired by index before zero ids are removed, so ids [5, 0, 7] with names ["a"]
     * give [(5, "a"), (7, "")].
     */
    private fun readEpisodeNavigation() {
        currentStreamId = intent.getLongExtra("id", 0L)
        val ids = intent.getLongArrayExtra(EXTRA_NEXT_IDS) ?: longArrayOf()
        val names = intent.getStringArrayExtra(EXTRA_NEXT_NAMES) ?: arrayOf()
        episodeChain = ids.mapIndexed { i, id ->
            val name = names.getOrNull(i) ?: ""
            if (id != 0L) id to name else null
        }.filterNotNull()
        AppLog.i("PlayerActivity episodeChain=${episodeChain.size} current=$currentStreamId")
    }

    private fun wireEpisodeButtons() {
        val prev = findViewById<View>(R.id.episode_prev)
        val next = findViewById<View>(R.id.episode_next)
        // currentIndex is read at click time, so the buttons follow currentStreamId after every
        // episode switch.
        prev.setOnClickListener { playEpisodeAt(currentIndex() - 1) }
        next.setOnClickListener { playEpisodeAt(currentIndex() + 1) }
        updateEpisodeButtons()
    }

    internal fun updateEpisodeButtons() {
        val prev = findViewById<View?>(R.id.episode_prev)
        val next = findViewById<View?>(R.id.episode_next)
        // The buttons are hidden unless the chain has at least two entries.
        val show = episodeChain.size > 1
        prev?.visibility = if (show) View.VISIBLE else View.GONE
        next?.visibility = if (show) View.VISIBLE else View.GONE
        if (!show) return
        // With a chain of 3 and idx 2, prev is enabled and next is disabled. An idx of -1, meaning
        // the current id is not in the chain, disables both.
        val idx = currentIndex()
        prev?.isEnabled = idx > 0
        next?.isEnabled = idx in 0..<episodeChain.lastIndex
        prev?.alpha = if (prev?.isEnabled == true) 1f else 0.4f
        next?.alpha = if (next?.isEnabled == true) 1f else 0.4f
    }

    private fun currentIndex(): Int = episodeChain.indexOfFirst { it.first == currentStreamId }

    private fun playEpisodeAt(index: Int) {
        // Indices outside the chain, such as -1 from a previous tap on the first episode, are
        // ignored.
        if (index !in episodeChain.indices) return
        val (id, _) = episodeChain[index]
        // The old episode's position is saved and its player released first, so no save while the
        // request runs writes that position under the new id.
        saveResumePosition()
        player?.release()
        player = null
        currentStreamId = id
        AppLog.i("PlayerActivity episode index=$index id=$id")
        // If the fetch fails or returns an empty list, an error is shown and the released player
        // is not rebuilt.
        lifecycleScope.launch {
            val list = runCatching { NetworkModule.streamApi.getStream(id.toString()) }
                .getOrNull()?.data ?: emptyList()
            if (list.isEmpty()) {
                showError(getString(R.string.error_generic))
                return@launch
            }
            streams = list
            wireStreamsList(list)
            updateEpisodeButtons()
            armResumeFor(id)
            // Reset so the new episode's first start counts towards the full-screen ad, as checked
            // in startStreaming.
            adCounted = false
            playStreamOrRoute(list.first())
        }
    }

    /**
     * A one-shot seek target, consumed at the next READY state by applyPendingResume.
     */
    internal var pendingResumeActive = false
    internal var pendingResumeStart = 0L

    /**
     * Expects contentType to be set already; onCreate and loadStreams both set it before calling.
     * Also makes streamId the current id.
     */
    private fun armResumeFor(streamId: Long) {
        currentStreamId = streamId
        if (contentType != TYPE_STREAM) {
            pendingResumeStart = 0L
            pendingResumeActive = false
            return
        }
        val own = savedPosition(streamId)
        // The caller's position belongs to the episode it opened ("id"), not to the others in
        // the chain.
        val passed = if (streamId == intent.getLongExtra("id", 0L)) intent.getLongExtra(EXTRA_RESUME_MS, 0L) else 0L
        // The larger position wins: saved 120000 ms and passed 90000 ms resume at 120000 ms.
        pendingResumeStart = maxOf(own, passed)
        pendingResumeActive = true
        AppLog.i("PlayerActivity resume armed id=$streamId target=${pendingResumeStart}ms own=$own passed=$passed")
    }

    /**
     * Used on stream switches and retries so the rebuilt player seeks to where the old one was.
     * For content that is not TYPE_STREAM, lastPositionMs stays 0, which is under MIN_RESUME_MS,
     * so no seek happens.
     */
    private fun continueFromLastPosition() {
        pendingResumeStart = lastPositionMs
        pendingResumeActive = true
    }

    private fun applyPendingResume() {
        if (!pendingResumeActive) return
        // The flag is cleared before the range check, so each arming yields at most one seek. A
        // 3000 ms target simply plays from the start.
        pendingResumeActive = false
        val start = pendingResumeStart
        if (start < MIN_RESUME_MS) return
        AppLog.i("PlayerActivity resuming at ${start}ms")
        player?.seekTo(start)
    }

    private fun resumePrefs() = getSharedPreferences(PREFS_RESUME, MODE_PRIVATE)

    /**
     * Id 0 is never stored, so it always reads as no saved position.
     */
    private fun savedPosition(streamId: Long): Long =
        if (streamId == 0L) 0L else resumePrefs().getLong("pos_$streamId", 0L)

    /**
     * The last position that was saved, or read from the outgoing player in playStream. It is
     * zeroed when the stream ends.
     */
    private var lastPositionMs = 0L

    private fun saveResumePosition() {
        if (contentType != TYPE_STREAM || currentStreamId == 0L) return
        // A finished stream keeps its cleared position; the saves that follow ENDED (isPlaying
        // false, the saver, stop) would otherwise store its end.
        if (player?.playbackState == Player.STATE_ENDED) return
        val pos = player?.currentPosition ?: return
        // A player that has not started yet reports 0, and skipping it keeps that 0 from
        // overwriting a real saved position.
        if (pos <= 0L) return
        lastPositionMs = pos
        AppLog.i("PlayerActivity save pos=$pos id=$currentStreamId")
        resumePrefs().edit().putLong("pos_$currentStreamId", pos).apply()
    }

    private fun clearResumePosition() {
        if (currentStreamId == 0L) return
        AppLog.i("PlayerActivity clear pos id=$currentStreamId")
        resumePrefs().edit().remove("pos_$currentStreamId").apply()
    }

    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 5 s. onPlayerState starts it at each READY and onDestroy stops it.
     */
    private val progressSaver = object : Runnable {
        override fun run() {
            saveResumePosition()
            progressHandler.postDelayed(this, RESUME_SAVE_INTERVAL_MS)
        }
    }

    private fun wireAdOverlay() {
        // Lets the user close the overlay before the countdown ends.
        findViewById<Button>(R.id.adSkip).setOnClickListener { dismissAd() }
    }

    private var startAppAd: StartAppAd? = null
    private var startAppReady = false
    private var preloadedAdType = 0
    private var interstitialAd: InterstitialAd? = null
    private var adTimer: CountDownTimer? = null
    /**
     * Once true, ads that finish loading late are not shown.
     */
    private var adDismissed = false
    /**
     * Whether the current content's first start has already been counted towards the full-screen
     * ad.
     */
    private var adCounted = false

    // Shows the full-screen ad only every adFullPosi-th time.
    private fun shouldShowFullAd(ad: Ad?): Boolean {
        if (ad == null || ad.adTypeFull == 0) return false
        // A missing ad config or adTypeFull 0 never shows the ad; adFullPosi below 2 shows it on
        // every qualifying start.
        if (ad.adFullPosi < 2) return true
        val prefs = getSharedPreferences(AD_POSI_PREF, MODE_PRIVATE)
        // With adFullPosi 3 and nothing stored, the first call stores 2 and the second stores 1.
        // The third reaches 0, shows the ad and stores 3 again. The counter lives in preferences,
        // so it carries over between activity instances.
        val remaining = prefs.getInt("remaining", ad.adFullPosi) - 1
        val show = remaining <= 0
        prefs.edit().putInt("remaining", if (show) ad.adFullPosi else remaining).apply()
        return show
    }

    /**
     * For any non-zero type the StartApp SDK is first initialized with the configured app id. Then
     * type 2 loads an AdMob interstitial, type 3 a StartApp full page, and any other type the
     * fallback. Every failure path ends in startAdCountdown, so some overlay is always shown.
     */
    private fun preloadAd(ad: Ad?) {
        val type = ad?.adTypeFull ?: 0
        preloadedAdType = type
        AppLog.i("PlayerActivity preloadAd ad_type_full=$type startapp=${ad?.startApp?.appId} admob_full=${ad?.adMob?.interstitial}")
        if (type != 0) {
            ad?.startApp?.appId?.takeIf { it.isNotBlank() }?.let { id ->
                try {
                    StartAppSDK.init(this, id, false)
                    StartAppAd.disableSplash()
                    AppLog.i("PlayerActivity StartApp ensured id=$id")
                } catch (t: Throwable) {
                    AppLog.e("PlayerActivity StartApp init in preload failed", t)
                }
            }
        }
        // Prefers StartApp when its app id is set. Without one it tries the AdMob interstitial id,
        // and with neither it runs only the countdown.
        fun startAppFallback() {
            val id = ad?.startApp?.appId?.takeIf { it.isNotBlank() } ?: run {
                val adMobId = ad?.adMob?.interstitial?.takeIf { it.isNotBlank() }
                if (adMobId != null) {
                    InterstitialAd.load(this, adMobId, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
                        override fun onAdLoaded(ia: InterstitialAd) { interstitialAd = ia; showLoadedInterstitial(ia) }
                        override fun onAdFailedToLoad(err: LoadAdError) {
                            AppLog.w("PlayerActivity fallback interstitial preload failed")
                            startAdCountdown()
                        }
                    })
                } else startAdCountdown()
                return
            }
            try {
                startAppReady = false
                startAppAd = StartAppAd(this)
                AppLog.i("PlayerActivity fallback: StartApp fullpage (id=$id)")
                startAppAd?.loadAd(StartAppAd.AdMode.FULLPAGE, object : AdEventListener {
                    override fun onReceiveAd(received: com.startapp.sdk.adsbase.Ad) {
                        AppLog.i("PlayerActivity fallback StartApp loaded"); showPreloadedAd(ad)
                    }
                    override fun onFailedToReceiveAd(received: com.startapp.sdk.adsbase.Ad?) {
                        AppLog.w("PlayerActivity fallback StartApp not available, countdown")
                        startAdCountdown()
                    }
                })
            } catch (t: Throwable) {
                AppLog.e("PlayerActivity fallback StartApp crashed", t)
                startAdCountdown()
            }
        }
        when (type) {
            2 -> {
                // A missing AdMob id goes straight to the countdown. The return exits preloadAd
                // with startAdCountdown's Unit result.
                val id = ad?.adMob?.interstitial?.takeIf { it.isNotBlank() } ?: return startAdCountdown()
                AppLog.i("PlayerActivity preloading AdMob interstitial $id")
                InterstitialAd.load(this, id, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ia: InterstitialAd) { interstitialAd = ia; AppLog.i("PlayerActivity AdMob interstitial preloaded"); showLoadedInterstitial(ia) }
                    override fun onAdFailedToLoad(err: LoadAdError) {
                        AppLog.w("PlayerActivity AdMob interstitial preload failed: ${err.message}")
                        startAdCountdown()
                    }
                })
            }
            3 -> {
                try {
                    startAppReady = false
                    startAppAd = StartAppAd(this)
                    AppLog.i("PlayerActivity preloading StartApp fullpage")
                    startAppAd?.loadAd(StartAppAd.AdMode.FULLPAGE, object : AdEventListener {
                        override fun onReceiveAd(received: com.startapp.sdk.adsbase.Ad) {
                            AppLog.i("PlayerActivity StartApp loaded"); showPreloadedAd(ad)
                        }
                        override fun onFailedToReceiveAd(received: com.startapp.sdk.adsbase.Ad?) {
                            AppLog.w("PlayerActivity StartApp not available, countdown")
                            startAdCountdown()
                        }
                    })
                } catch (t: Throwable) {
                    AppLog.e("PlayerActivity StartApp preload crashed", t)
                    startAdCountdown()
                }
            }
            else -> startAppFallback()
        }
    }

    /**
     * Nothing is shown if the overlay was already dismissed, for example by the skip button.
     * Closing the ad and failing to show it both end in dismissAd.
     */
    private fun showLoadedInterstitial(ia: InterstitialAd) {
        if (adDismissed) return
        ia.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() { dismissAd() }
            override fun onAdFailedToShowFullScreenContent(err: AdError) { dismissAd() }
        }
        try { ia.show(this) } catch (e: Throwable) {}
    }

    /**
     * A ready StartApp ad is shown, and the overlay is closed 3 s later whatever the ad does. When
     * it is not ready, the countdown runs instead.
     */
    private fun showPreloadedAd(ad: Ad?) {
        if (adDismissed) return
        val s = startAppAd
        if (s?.isReady() == true) {
            AppLog.i("PlayerActivity StartApp showing")
            s.showAd()
            playerView.postDelayed({ dismissAd() }, 3000L)
        } else {
            AppLog.w("PlayerActivity StartApp not ready, countdown")
            startAdCountdown()
        }
    }

    private fun startAdCountdown() {
        AppLog.i("PlayerActivity countdown fallback")
        // Returns without an overlay if the layout lacks these views.
        val adFrame = findViewById<FrameLayout>(R.id.adFrame) ?: return
        val countdown = findViewById<TextView>(R.id.adCountdown) ?: return
        // adDismissed is cleared here, so an ad that loads during the countdown can still be
        // shown.
        adDismissed = false
        adFrame.visibility = View.VISIBLE
        // Cancelling the previous timer keeps only one countdown running.
        adTimer?.cancel()
        adTimer = object : CountDownTimer(AD_DURATION_SEC * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Whole seconds left, rounded up: 5400 ms left shows (5400 + 999) / 1000 = 6.
                countdown.text = ((millisUntilFinished + 999L) / 1000L).toString()
            }

            override fun onFinish() {
                dismissAd()
            }
        }.start()
    }

    /**
     * Sets adDismissed so pending ads are not shown, cancels the timer and hides the overlay.
     */
    internal fun dismissAd() {
        adDismissed = true
        adTimer?.cancel()
        adTimer = null
        findViewById<FrameLayout>(R.id.adFrame)?.visibility = View.GONE
        // While the player is not READY the loading text appears. hideLoading removes it later, at
        // READY or ENDED.
        if (player?.playbackState != Player.STATE_READY) {
            findViewById<TextView>(R.id.text)?.apply {
                text = getString(R.string.loading_please_wait)
                visibility = View.VISIBLE
            }
        } else {
            findViewById<TextView>(R.id.text)?.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppLog.i("PlayerActivity.onCreate action=${intent.action} data=${intent.data} component=${intent.component}")
        logIncomingExtras()
        // The receiver and URL swaps are set up before any path below can start a player, because
        // initializePlayer reads urlSwaps.
        registerStreamsUpdater()
        readUrlSwaps()
        setContentView(R.layout.activity_player)

        // Draws edge to edge with the system bars hidden; a swipe shows them for a moment.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            hide(WindowInsets.Type.systemBars())
            systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }

        playerView = findViewById(R.id.playerView)
        wireAdOverlay()

        // The "type" extra wins, and EVENT_TYPE_KEY is read only when "type" is missing or 0.
        contentType = intent.getIntExtra("type", 0).takeIf { it != 0 }
            ?: intent.getIntExtra(EVENT_TYPE_KEY, 0)

        // The start paths are tried in order: a stream list, a URL extra, a direct type with data,
        // then type plus id. With none of these, an error is shown.
        val passedStreams = intent.getParcelableArrayListExtra<Stream>(EXTRA_STREAMS)
        if (!passedStreams.isNullOrEmpty()) {
            AppLog.i("PlayerActivity streams extra=${passedStreams.size}")
            streams = passedStreams
            wireStreamsList(passedStreams)
            readEpisodeNavigation()
            wireEpisodeButtons()
            armResumeFor(currentStreamId)

            // An out-of-range index is clamped: 7 with 3 streams starts at index 2.
            val startIdx = intent.getIntExtra("streams_index", 0).coerceIn(0, passedStreams.lastIndex)
            AppLog.i("PlayerActivity streams start index=$startIdx name=${passedStreams[startIdx].name}")
            playStreamOrRoute(passedStreams[startIdx])
            return
        }

        streamUrl = intent.getStringExtra(EXTRA_URL) ?: ""
        userAgent = intent.getStringExtra("ua")
        AppLog.i("PlayerActivity url=$streamUrl")

        if (streamUrl.isNotEmpty()) {
            // openWeb already finishes the activity, and the extra finish here is harmless.
            if (isWebPageUrl(streamUrl)) {
                AppLog.i("PlayerActivity direct url is a web page -> WebView")
                openWeb(streamUrl)
                finish()
                return
            }
            startStreaming()
            return
        }

        val type = intent.getIntExtra("type", 0).takeIf { it != 0 }
            ?: intent.getIntExtra(EVENT_TYPE_KEY, 0)
        val id = intent.getLongExtra("id", 0L)
        AppLog.i("PlayerActivity type=$type id=$id")
        // TYPE_DIRECT shares its value with TYPE_STREAM, so type 3 with intent data plays the data
        // URI directly, while type 3 without data is fetched as a stream.
        if (type == TYPE_DIRECT && intent.data != null) {
            val url = intent.data?.toString() ?: ""
            val directUserAgent = intent.getStringExtra("ua") ?: ""
            AppLog.i("PlayerActivity direct: $url, $directUserAgent")
            if (url.isEmpty()) {
                showError(getString(R.string.error_generic))
            } else {
                streamUrl = url
                startStreaming()
            }
            return
        }
        if (type != 0 && id != 0L) {
            loadStreams(type, id)
            return
        }

        AppLog.w("PlayerActivity empty url")
        showError(getString(R.string.error_generic))
    }

    /**
     * Keys are paired with values by index. A missing value becomes "", which deletes the key's
     * text, and empty keys are dropped: keys ["a", "b"] with values ["x"] give [("a", "x"), ("b",
     * "")].
     */
    private fun readUrlSwaps() {
        val urlSwapKeys = stringListExtra("rc_swap_keys")
        val urlSwapValues = stringListExtra("rc_swap_values")
        if (urlSwapKeys.isEmpty()) return
        urlSwaps = urlSwapKeys.mapIndexed { i, k -> k to (urlSwapValues.getOrElse(i) { "" }) }
            .filter { it.first.isNotEmpty() }
        if (urlSwaps.isNotEmpty()) AppLog.i("PlayerActivity urlSwaps=$urlSwaps")
    }

    private fun stringListExtra(key: String): List<String> {
        // Accepts the extra either as a String array or as a String ArrayList.
        intent.getStringArrayExtra(key)?.let { return it.toList() }
        intent.getStringArrayListExtra(key)?.let { return it }
        return emptyList()
    }

    private fun applySwaps(url: String): String {
        if (urlSwaps.isEmpty()) return url
        var result = url
        // Pairs are applied in order, each replacing every match in the previous result, so ("a",
        // "b") then ("b", "c") turns "a" into "c".
        for ((find, replace) in urlSwaps) {
            result = result.replace(find, replace)
        }
        return result
    }

    private fun startStreaming() {
        // Runs on every start, including retries. The controls are rebound, a new player is built,
        // and the watchdog is re-armed from zero.
        wireCustomControls()
        initializePlayer()
        handler.removeCallbacks(bufferingWatchdog)
        handler.postDelayed(bufferingWatchdog, BUFFERING_WATCHDOG_MS)
        val ad = ConfigStore.getConfig()?.ad
        // Retries, failovers and server switches start streaming again; only the first start of
        // each content counts towards the full-screen ad.
        if (!adCounted && shouldShowFullAd(ad)) preloadAd(ad)
        adCounted = true
    }

    internal fun wireStreamsList(passedStreams: List<Stream>) {
        val list = findViewById<RecyclerView>(R.id.streamsList) ?: return
        list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // The adapter is replaced on each call, and the click handler indexes the list it was
        // given.
        streamAdapter = StreamAdapter(passedStreams) { idx ->
            userPickedStream = true
            // Saved first, so the resume target is the position at the switch, not the last tick's.
            saveResumePosition()
            continueFromLastPosition()
            playStreamOrRoute(passedStreams[idx])
        }
        list.adapter = streamAdapter
    }

    /**
     * Not exported, so only broadcasts from this app arrive. An update replaces the list and its
     * adapter but leaves the current playback alone.
     */
    private fun registerStreamsUpdater() {
        if (streamsUpdater != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val updated = intent.getParcelableArrayListExtra<Stream>(EXTRA_STREAMS)
                if (updated.isNullOrEmpty()) {
                    AppLog.w("PlayerActivity streams update empty")
                    return
                }
                AppLog.i("PlayerActivity streams update <- ${updated.size} (current=${streams.size})")
                streams = updated
                wireStreamsList(updated)
            }
        }
        val filter = IntentFilter(ACTION_STREAMS_UPDATE)
        runCatching {
            ContextCompat.registerReceiver(this, r, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }.onSuccess { streamsUpdater = r }.onFailure { AppLog.e("PlayerActivity streams update register failed", it) }
    }

    private fun unregisterStreamsUpdater() {
        val r = streamsUpdater ?: return
        // The field is cleared before unregistering, and any exception from unregisterReceiver is
        // ignored.
        streamsUpdater = null
        runCatching { unregisterReceiver(r) }
    }

    private fun loadStreams(type: Int, id: Long) {
        // The endpoint name is only logged; the call below picks the matching API method, and
        // unknown types use the channel endpoint.
        val endpoint = when (type) {
            TYPE_EVENT -> "event"
            TYPE_STREAM -> "stream"
            else -> "channel"
        }
        AppLog.i("PlayerActivity.loadStreams request endpoint=$endpoint/$id type=$type")
        // Set before the coroutine, so armResumeFor and failover in the callback see this
        // content's type and id.
        contentType = type
        currentStreamId = id
        lifecycleScope.launch {
            val result = runCatching {
                when (type) {
                    TYPE_EVENT -> NetworkModule.streamApi.getEvent(id.toString())
                    TYPE_STREAM -> NetworkModule.streamApi.getStream(id.toString())
                    else -> NetworkModule.streamApi.getChannel(id.toString())
                }
            }.onFailure { AppLog.e("PlayerActivity loadStreams failed", it) }.getOrNull()
            // A failed request and an empty answer both lead to the error below.
            val list = result?.data ?: emptyList()
            AppLog.i("PlayerActivity.loadStreams <- ${list.size} streams (servers=${result?.servers?.keys})")
            list.forEachIndexed { i, s ->
                AppLog.i("  stream[$i] name=${s.name} urlType=${s.urlType} url=${s.url} ua=${s.userAgent} headers=${s.headers} drm=${s.drm}")
            }
            if (list.isEmpty()) {
                showError(getString(R.string.error_generic))
                return@launch
            }
            streams = list
            wireStreamsList(list)
            armResumeFor(id)
            playStreamOrRoute(list.first())
        }
    }

    /**
     * urlType 4 opens YtActivity with the stream under "data". urlType 5 or 6, or a URL that looks
     * like a web page, opens WebActivity, which finishes this activity. Everything else plays
     * here. The current playback is stopped before leaving.
     */
    internal fun playStreamOrRoute(stream: Stream) {
        AppLog.i("PlayerActivity.play urlType=${stream.urlType} url=${stream.url}")
        val webPage = stream.urlType == 5 || stream.urlType == 6 || isWebPageUrl(stream.url)
        when {
            stream.urlType == 4 -> {
                stopCurrentPlayback()
                startActivity(Intent(this, YtActivity::class.java).putExtra(DATA_STREAM, stream))
            }
            webPage -> {
                AppLog.i("PlayerActivity route to WebView (urlType=${stream.urlType}, webPage=${isWebPageUrl(stream.url)})")
                stopCurrentPlayback()
                openWeb(stream.url)
            }
            else -> playStream(stream)
        }
    }

    /**
     * WebActivity gets the whole list and the index of this URL, 0 when the URL is not in the
     * list. This activity finishes.
     */
    private fun openWeb(url: String) {
        val intent = Intent(this, WebActivity::class.java)
            .putExtra(EXTRA_URL, url)
            .putExtra("streams_index", streams.indexOfFirst { it.url == url }.coerceAtLeast(0))
        if (streams.isNotEmpty()) {
            intent.putParcelableArrayListExtra(EXTRA_STREAMS, ArrayList(streams))
        }
        startActivity(intent)
        finish()
    }

    /**
     * The player is only paused, not released; onDestroy or the next playStream releases it.
     */
    private fun stopCurrentPlayback() {
        handler.removeCallbacks(bufferingWatchdog)
        player?.pause()
    }

    // Fails over to the next stream when playback never becomes ready in time.
    private val bufferingWatchdog = Runnable {
        // Does nothing once the stream reached READY, after routing to the web, or when no player
        // exists because init failed or it was released.
        if (isDestroyed || isFinishing || everReady || routedToWeb || player == null) return@Runnable
        AppLog.w("PlayerActivity buffering watchdog -> failover (never ready) $streamUrl")
        // Clears the 403 retry state before moving on, as onPlayerError does.
        headerAttempt = 0
        retryingUrl = null
        failOverOrShowError()
    }

    // The watchdog and onPlayerError both end here.
    private fun failOverOrShowError() {
        // With 3 streams and idx 2 an error is shown. An idx of -1, when the URL is not in the
        // list, still counts as not last, and playNextStream then starts at index 0.
        val idx = streams.indexOfFirst { it.url == streamUrl }
        if (!userPickedStream && streams.size > 1 && idx < streams.size - 1) {
            playNextStream()
        } else {
            showError(getString(R.string.error_generic))
        }
    }

    // User agent / header combinations tried in turn when the server answers 403.
    private fun headerCandidates(): List<Pair<String?, Map<String, String>?>> {
        val baseHeaders = streamHeaders ?: emptyMap()
        val refererOrigin = runCatching {
            val u = Uri.parse(streamUrl)
            val scheme = u.scheme
            val host = u.host
            if (scheme != null && host != null) "$scheme://$host/" else null
        }.getOrNull()
        // A Referer is added only when there is an origin and the stream's own headers lack a
        // non-blank Referer.
        val refererInjected = if (
            refererOrigin.isNullOrBlank() ||
            baseHeaders["Referer"]?.isNullOrBlank() == false
        ) {
            baseHeaders
        } else {
            baseHeaders + ("Referer" to refererOrigin)
        }
        // The candidates are tried in this order: the caller's user agent (or the default) with
        // the stream's headers, then no user agent with the same headers, then the default user
        // agent with Referer-injected headers, then the caller's user agent with Referer-injected
        // headers. Empty header maps become null, and with four entries at most three retries
        // follow the first attempt.
        return listOf(
            (userAgent ?: DEFAULT_USER_AGENT) to streamHeaders?.takeIf { it.isNotEmpty() },
            null to streamHeaders?.takeIf { it.isNotEmpty() },
            DEFAULT_USER_AGENT to refererInjected.takeIf { it.isNotEmpty() },
            (userAgent ?: DEFAULT_USER_AGENT) to refererInjected.takeIf { it.isNotEmpty() }
        )
    }

    /**
     * Copies the stream's request data into the fields initializePlayer reads, restarts the header
     * candidates at 0 and binds 403 retries to this URL.
     */
    private fun prepareStream(stream: Stream) {
        streamUrl = stream.url
        userAgent = stream.userAgent
        streamHeaders = stream.headers
        streamDrm = stream.drm
        headerAttempt = 0
        retryingUrl = stream.url
        AppLog.i("PlayerActivity stream ua=$userAgent headers=$streamHeaders")
    }

    private fun playStream(stream: Stream) {
        AppLog.i("PlayerActivity.playStream ${stream.name} ${stream.url}")
        // Keeps lastPositionMs at the outgoing player's position, or the previous value when no
        // player exists, so later retries resume from there.
        if (contentType == TYPE_STREAM && currentStreamId != 0L) {
            lastPositionMs = player?.currentPosition ?: lastPositionMs
        }
        prepareStream(stream)
        streamStopRetries = 0
        everReady = false
        routedToWeb = false
        // The old player is released before startStreaming builds the new one, so two players
        // never run together.
        player?.release()
        player = null
        startStreaming()
    }

    private fun playNextStream() {
        if (streams.size <= 1) return
        val cur = streams.indexOfFirst { it.url == streamUrl }
        // An unknown current URL moves to index 0. At the end of the list nothing happens.
        val next = if (cur >= 0) cur + 1 else 0
        if (next >= streams.size) return
        streamAdapter?.setSelected(next)
        continueFromLastPosition()
        playStreamOrRoute(streams[next])
    }

    /**
     * Called from every startStreaming, so each listener is replaced, not added.
     */
    private fun wireCustomControls() {
        findViewById<View>(R.id.exo_play).setOnClickListener {
            player?.playWhenReady = true
            updatePlayPauseIcons()
        }
        findViewById<View>(R.id.exo_pause).setOnClickListener {
            player?.playWhenReady = false
            updatePlayPauseIcons()
        }
        // Rewind and fast-forward move 10 s from the current position.
        findViewById<View>(R.id.exo_rew).setOnClickListener { player?.seekTo((player?.currentPosition ?: 0L) - 10_000) }
        findViewById<View>(R.id.exo_ffwd).setOnClickListener { player?.seekTo((player?.currentPosition ?: 0L) + 10_000) }

        findViewById<View>(R.id.select_tracks_button).setOnClickListener { showTrackSelection() }
        findViewById<View>(R.id.resize_mode).setOnClickListener { toggleResizeMode() }
        val pip = findViewById<View>(R.id.pip)
        // The picture-in-picture button is hidden on devices without the feature.
        val supported = packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        if (supported) {
            pip.setOnClickListener { enterPictureInPictureMode() }
        } else {
            pip.visibility = View.GONE
        }
        findViewById<View>(R.id.dlna_button).setOnClickListener { showDeviceMessage() }

        val cast = findViewById<View>(R.id.cast_button)
        // The cast button appears only when a URL is known.
        if (streamUrl.isNotBlank()) {
            cast.visibility = View.VISIBLE
            cast.setOnClickListener { launchExternalCast() }
        } else {
            cast.visibility = View.GONE
        }
    }

    private fun updatePlayPauseIcons() {
        // Uses playWhenReady, not isPlaying, so the pause icon stays shown while buffering.
        val playing = player?.playWhenReady == true
        findViewById<View?>(R.id.exo_play)?.visibility = if (playing) View.GONE else View.VISIBLE
        findViewById<View?>(R.id.exo_pause)?.visibility = if (playing) View.VISIBLE else View.GONE
    }

    /**
     * Hands the URL and a User-Agent header to an external casting app through ACTION_VIEW aimed
     * at its package, then finishes. When that app is missing, a dialog offers its store page,
     * using the web store link if the market scheme has no handler.
     */
    private fun launchExternalCast() {
        val url = streamUrl.toUri()
        val userAgent = userAgent ?: "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/95.0.4638.54 Safari/537.36"
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setData(url)
            intent.setPackage("com.instantbits.cast.webvideo")
            intent.putExtra("secure_uri", true)
            intent.putExtra("android.media.intent.extra.HTTP_HEADERS", arrayOf("User-Agent", userAgent))
            startActivity(intent)
            finish()
        } catch (e: ActivityNotFoundException) {
            val alertDialogBuilder = AlertDialog.Builder(this)
            alertDialogBuilder.setTitle(R.string.error_generic)
            alertDialogBuilder
                .setMessage("Web Video Cast is not installed. Would you like to install it?")
                .setPositiveButton("Yes") { _, _ ->
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, "market://details?id=com.instantbits.cast.webvideo".toUri()))
                    } catch (e: Exception) {
                        startActivity(Intent(Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=com.instantbits.cast.webvideo".toUri()))
                    }
                }
                .setNegativeButton("No", null)
                .show()
        }
    }

    private fun showDeviceMessage() {
        Toast.makeText(this, R.string.choose_device, Toast.LENGTH_SHORT).show()
        startActivity(Intent(this, ControlActivity::class.java))
    }

    /**
     * Only shows the message; the player is left as it is.
     */
    private fun showError(msg: String) {
        val text = findViewById<TextView>(R.id.text)
        text.visibility = View.VISIBLE
        text.text = msg
    }

    /**
     * Both state callbacks feed onPlayerState.
     */
    override fun onPlaybackStateChanged(state: Int) = onPlayerState(state)

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) = onPlayerState(playbackState)

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        updatePlayPauseIcons()
    }

    private fun onPlayerState(playbackState: Int) {
        val stateName = when (playbackState) {
            Player.STATE_IDLE -> "IDLE"
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_READY -> "READY"
            Player.STATE_ENDED -> "ENDED"
            else -> "?$playbackState"
        }
        AppLog.i("PlayerActivity state=$stateName playWhenReady=${player?.playWhenReady == true} position=${player?.currentPosition ?: 0L}")
        // READY marks the stream as ready, resets the stop retries, cancels the watchdog, applies
        // any pending resume and restarts the saver. Removing the saver before posting keeps a
        // single loop if READY is reported more than once.
        if (playbackState == Player.STATE_READY) {
            everReady = true
            streamStopRetries = 0
            handler.removeCallbacks(bufferingWatchdog)
            hideLoading()
            applyPendingResume()
            progressHandler.removeCallbacks(progressSaver)
            progressHandler.post(progressSaver)
        }
        // A finished stream-type item clears its saved position, and the ENDED check in
        // saveResumePosition keeps it cleared.
        if (playbackState == Player.STATE_ENDED) {
            streamStopRetries = 0
            hideLoading()
            if (contentType == TYPE_STREAM && currentStreamId != 0L) {
                lastPositionMs = 0L
                clearResumePosition()
            }
        }
        updatePlayPauseIcons()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        AppLog.i("PlayerActivity isPlaying=$isPlaying")
        // Saves whenever playback pauses, buffers or stops.
        if (!isPlaying) saveResumePosition()
    }

    override fun onRenderedFirstFrame() {
        AppLog.i("PlayerActivity firstFrameRendered")
    }

    private fun hideLoading() {
        findViewById<TextView>(R.id.text).apply {
            // Only the loading message is hidden; an error message in the same view stays visible.
            if (text.toString() == getString(R.string.loading_please_wait)) {
                visibility = View.GONE
            }
        }
    }

    /**
     * With no tracks, a toast shows instead. Otherwise each track group gets one label by type,
     * and any group that is neither video nor audio is labelled as text.
     */
    private fun showTrackSelection() {
        val p = player ?: return
        if (p.currentTracks.isEmpty()) {
            Toast.makeText(this, R.string.track_selection_title, Toast.LENGTH_SHORT).show()
            return
        }
        val labels = ArrayList<CharSequence>()
        for (group in p.currentTracks.groups) {
            val type = when (group.type) {
                C.TRACK_TYPE_VIDEO -> getString(androidx.media3.ui.R.string.exo_track_selection_title_video)
                C.TRACK_TYPE_AUDIO -> getString(androidx.media3.ui.R.string.exo_track_selection_title_audio)
                else -> getString(androidx.media3.ui.R.string.exo_track_selection_title_text)
            }
            labels.add(type)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.track_selection_title)
            .setItems(labels.toTypedArray(), null)
            .show()
    }

    private fun toggleResizeMode() {
        // The first tap sets 1, and after 3 the next tap returns to 0.
        resizeModeApplied = (resizeModeApplied + 1) % 4
        playerView.resizeMode = resizeModeApplied
    }

    override fun onPlayerError(error: PlaybackException) {
        AppLog.e("PlayerActivity onPlayerError: ${error.errorCodeName} ${error.message}", error)
        val candidates = headerCandidates()
        // A 403 on the retry-bound URL moves to the next header candidate and rebuilds the player
        // right away, resuming at the last position. Attempts go 0, 1, 2, 3; at 3 the check 3 < 3
        // fails and handling falls through.
        if (isHttp403(error) && retryingUrl == streamUrl && headerAttempt < candidates.lastIndex) {
            headerAttempt++
            AppLog.w("PlayerActivity retry 403 attempt=$headerAttempt $streamUrl")
            player?.release()
            player = null
            continueFromLastPosition()
            startStreaming()
            return
        }
        // A URL that never played and looks like a web page goes to the WebView once.
        if (!everReady && !routedToWeb && isWebPageUrl(streamUrl)) {
            routedToWeb = true
            AppLog.w("PlayerActivity never-ready web page -> WebView fallback: $streamUrl")
            player?.release()
            player = null
            openWeb(streamUrl)
            finish()
            return
        }
        // After the stream has played, a bad HTTP status, including a 403 whose candidates are
        // used up, is re-prepared up to 3 times with a 2 s delay. The delayed start checks that
        // the activity is still alive.
        if (everReady && error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
            if (streamStopRetries < MAX_STREAM_STOP_RETRIES) {
                streamStopRetries++
                AppLog.w("PlayerActivity stream stopped (bad http) auto re-prepare retry=$streamStopRetries")
                player?.release()
                player = null
                continueFromLastPosition()
                handler.postDelayed({
                    if (!isDestroyed && !isFinishing) startStreaming()
                }, STREAM_STOP_RETRY_DELAY_MS)
                return
            }
        }
        // Every other error resets the header state and fails over or shows the error.
        headerAttempt = 0
        retryingUrl = null
        failOverOrShowError()
    }

    private fun isHttp403(error: PlaybackException): Boolean {
        var t: Throwable? = error
        // The whole cause chain is walked, because the response-code exception can arrive wrapped
        // in other exceptions.
        while (t != null) {
            if (t is HttpDataSource.InvalidResponseCodeException && t.responseCode == 403) return true
            t = t.cause
        }
        return false
    }

    /**
     * Builds the whole pipeline for the current URL and header candidate. Any exception shows the
     * generic error and leaves the player null.
     */
    private fun initializePlayer() {
        AppLog.i("PlayerActivity.initializePlayer $streamUrl")
        runCatching {
            val candidates = headerCandidates()
            val (ua, headers) = candidates[headerAttempt.coerceIn(0, candidates.lastIndex)]
            AppLog.i("PlayerActivity attempt=$headerAttempt ua=$ua headers=$headers")
            val httpFactory = DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(30_000)
                .setUserAgent(ua)
            if (!headers.isNullOrEmpty()) {
                httpFactory.setDefaultRequestProperties(headers)
            }
            // Every request, including manifests, segments and DRM license calls, has the URL
            // swaps applied; the URI is rebuilt only when a swap changed it.
            val dataSourceFactory: DataSource.Factory = ResolvingDataSource.Factory(httpFactory) { dataSpec ->
                val original = dataSpec.uri.toString()
                val swapped = applySwaps(original)
                if (swapped == original) dataSpec else dataSpec.withUri(swapped.toUri())
            }
            val drmProvider = DefaultDrmSessionManagerProvider()
            // License requests share the same factory, so they carry the same user agent, headers
            // and swaps.
            drmProvider.setDrmHttpDataSourceFactory(dataSourceFactory)
            val mediaSourceFactory = DefaultMediaSourceFactory(this)
                .setDataSourceFactory(dataSourceFactory)
                .setDrmSessionManagerProvider(drmProvider)
            // Buffering keeps at least 3 s and at most 20 s. Playback starts after 1.5 s is
            // buffered and resumes after 3 s following a rebuffer.
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(3_000, 20_000, 1_500, 3_000)
                .build()
            val exo = ExoPlayer.Builder(this)
                .setMediaSourceFactory(mediaSourceFactory)
                .setLoadControl(loadControl)
                .build()
            exo.addListener(this)
            exo.playWhenReady = true
            playerView.player = exo
            playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
            player = exo

            val item = MediaItem.Builder()
                .setUri(streamUrl)
                .setMimeType(guessMimeType(streamUrl))
            val drm = streamDrm
            val license = drm?.license
            // A DRM configuration is added only for widevine with a license URI. Any other case
            // plays without one.
            if (drm?.type == "widevine" && license != null) {
                item.setDrmConfiguration(
                    MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                        .setLicenseUri(license)
                        .build()
                )
            }
            exo.setMediaItem(item.build())
            exo.prepare()
        }.onFailure {
            AppLog.e("PlayerActivity initializePlayer crashed", it)
            showError(getString(R.string.error_generic))
        }
    }

    /**
     * The fragment is checked first, then the path suffix; a null result leaves the format to the
     * player. For example, ".../live.m3u8?token=x" is stripped to "live.m3u8" and gives M3U8.
     */
    private fun guessMimeType(url: String): String? {
        fragmentMediaMime(url)?.let { return it }
        val clean = url.substringBefore('#').substringBefore('?')
        val path = runCatching { clean.toUri().path }.getOrNull() ?: clean
        return when {
            path.lowercase().endsWith(".m3u8") -> androidx.media3.common.MimeTypes.APPLICATION_M3U8
            path.lowercase().endsWith(".mpd") -> androidx.media3.common.MimeTypes.APPLICATION_MPD
            else -> null
        }
    }

    // A "#...m3u8" or "#...mpd" fragment marks the URL as a media stream.
    private fun fragmentMediaMime(url: String): String? {
        val idx = url.indexOf('#')
        if (idx < 0) return null
        // Substring match on the lowercased fragment, with m3u8 checked first, so "#Playlist.M3U8"
        // gives M3U8.
        val fragment = url.substring(idx + 1).lowercase()
        return when {
            "m3u8" in fragment -> androidx.media3.common.MimeTypes.APPLICATION_M3U8
            "mpd" in fragment -> androidx.media3.common.MimeTypes.APPLICATION_MPD
            else -> null
        }
    }

    /**
     * Checks run in order: blank is false, a media fragment is false, a media extension is false,
     * a page suffix is true, and "/embed" or "/e/" in the path is true. Anything else is false, so
     * ".../embed/abc" is a page while ".../embed/abc.mp4" is media.
     */
    private fun isWebPageUrl(url: String): Boolean {
        if (url.isBlank()) return false
        if (fragmentMediaMime(url) != null) return false
        val clean = url.substringBefore('#').substringBefore('?').lowercase()
        val path = runCatching { clean.toUri().path?.lowercase() }.getOrNull() ?: clean
        if (MEDIA_EXTENSIONS.any { path.endsWith(it) }) return false
        if (path.endsWith(".html") || path.endsWith(".htm") || path.endsWith(".php") ||
            path.endsWith(".asp") || path.endsWith(".aspx") || path.endsWith(".jsp")) return true
        if (path.contains("/embed") || path.contains("/e/")) return true
        return false
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        AppLog.i("PlayerActivity pip=$isInPictureInPictureMode")
        // The buffering spinner is hidden while in picture-in-picture.
        playerView.setShowBuffering(if (isInPictureInPictureMode) PlayerView.SHOW_BUFFERING_NEVER else PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
    }

    override fun onStop() {
        // The position is saved before the player pauses. In picture-in-picture playback keeps
        // going.
        saveResumePosition()
        super.onStop()
        if (isInPictureInPictureMode) {
            player?.playWhenReady = true
        } else {
            player?.pause()
        }
    }

    override fun onDestroy() {
        // The position is saved while the player still exists. The saver, watchdog and receiver
        // are stopped before the player is released, so none of them runs against the destroyed
        // activity.
        saveResumePosition()
        progressHandler.removeCallbacks(progressSaver)
        handler.removeCallbacks(bufferingWatchdog)
        unregisterStreamsUpdater()
        super.onDestroy()
        player?.release()
        player = null
    }
}
