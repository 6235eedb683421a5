/*
 * Drives PlayerActivity end to end. A local MockWebServer serves the media, and the shared
 * ServerTest server answers stream lookups and config. Tests open the activity with intents
 * carrying Stream lists, ids or URLs. They then advance the main looper in 50 ms steps so playback
 * progresses, and assert on the recorded media paths and headers, the views, the started intents
 * and the saved resume positions.
 */
package dev.google.ytvclib.ui.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import dev.google.ytvclib.data.model.DrmInfo
import dev.google.ytvclib.data.model.Stream
import dev.google.ytvclib.ui.dlna.ControlActivity
import dev.google.ytvplayer.R
import dev.google.ytvplayer.ServerTest
import dev.google.ytvplayer.TestEnv.saveConfig
import dev.google.ytvplayer.TestEnv.server
import dev.google.ytvplayer.TestEnv.waitFor
import java.time.Duration
import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** PlayerActivity against media served on 127.0.0.1: /ok/ gives 60 s of MP3, /hls/ a playlist of those, /once/ too but then 500, /forbidden/ 403, /slow/ no answer, else 404. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest : ServerTest() {
    /**
     * The server's dispatcher threads append to this list while the test reads it; the wrapper
     * guards single calls, but iteration, as in paths(), needs synchronized(requests).
     */
    private val requests: MutableList<RecordedRequest> = Collections.synchronizedList(ArrayList())
    private val media = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val path = request.path!!
                return when {
                    path.startsWith("/ok/") -> MockResponse().setBody(Buffer().write(MP3))
                    path.startsWith("/hls/") -> MockResponse().setBody(HLS)
                    // Each request is added before this check, so size > 1 means an earlier
                    // request exists. The first /once/ request (size 1) gets the MP3, and every
                    // later one, such as those from re-prepared players, gets 500.
                    path.startsWith("/once/") && requests.size > 1 -> MockResponse().setResponseCode(500)
                    path.startsWith("/once/") -> MockResponse().setBody(Buffer().write(MP3))
                    path.startsWith("/forbidden/") -> MockResponse().setResponseCode(403)
                    // NO_RESPONSE holds the connection open without answering, so a player on
                    // /slow/ never reaches ready.
                    path.startsWith("/slow/") -> MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        start()
    }

    @After fun stopMedia() = media.shutdown()

    private fun url(path: String) = media.url(path).toString()
    private fun paths() = synchronized(requests) { requests.map { it.path } }
    private fun streams(vararg s: Stream) = Intent().putParcelableArrayListExtra("streams", arrayListOf(*s))
    private fun open(intent: Intent) = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
    private fun Activity.exo() = findViewById<PlayerView>(R.id.playerView).player!!
    private fun Activity.text() = findViewById<TextView>(R.id.text)
    private fun Activity.list() = findViewById<RecyclerView>(R.id.streamsList).adapter!!
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Pops the next intent this activity started, or null; each call consumes one.
     */
    private fun Activity.started() = shadowOf(this).nextStartedActivity

    /** Lets [ms] of player time pass. */
    private fun run(ms: Long) = repeat((ms / 50).toInt()) {
        // Each step runs the main-looper work due within 50 ms of shadow time, and the short real
        // sleep lets off-main-thread playback work catch up. The step count is ms / 50, truncated:
        // run(1_900) makes 38 steps, and run(30) makes none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(2)
    }

    /**
     * The player is read null-safely because the PlayerView may hold none at that moment.
     */
    private fun ready(a: Activity) =
        waitFor { run(50); a.findViewById<PlayerView>(R.id.playerView).player?.playbackState == Player.STATE_READY }

    @Test fun playsClampedStreamWithItsUaHeadersAndSwapsThenListPicks() {
        // streams_index 7 lies past the two streams and is expected to clamp to the last one,
        // "Two". The swap pair rewrites "/ok/2" to "/ok/3", so the only request is for /ok/3.mp3,
        // still carrying Two's user agent and header.
        val a = open(
            streams(Stream("One", url("/ok/1.mp3"), userAgent = "UA1"),
                Stream("Two", url("/ok/2.mp3"), userAgent = "UA2", headers = mapOf("X-K" to "v")))
                .putExtra("streams_index", 7).putExtra("rc_swap_keys", arrayOf("/ok/2")).putExtra("rc_swap_values", arrayOf("/ok/3"))
        )
        ready(a)
        assertEquals(listOf("/ok/3.mp3"), paths())
        assertEquals("UA2" to "v", requests[0].getHeader("User-Agent") to requests[0].getHeader("X-K"))
        assertEquals(2, a.list().itemCount)
        val list = a.findViewById<RecyclerView>(R.id.streamsList)
        // The list is not laid out under Robolectric, so row 0 is created and bound by hand;
        // clicking it switches to "One", sent with UA1.
        val row = a.list().createViewHolder(list, 0).also { a.list().bindViewHolder(it, 0) }
        assertEquals("One", (row.itemView as TextView).text)
        row.itemView.performClick()
        waitFor { paths().size == 2 }
        assertEquals("/ok/1.mp3" to "UA1", requests[1].path to requests[1].getHeader("User-Agent"))
    }

    @Test fun routesByUrlTypeUrlExtraDataOrLookup() {
        val page = Stream("Page", "https://site.example/watch/e/1", urlType = 0)
        val yt = open(streams(Stream("Yt", "https://youtu.be/x", urlType = 4))).started()
        assertEquals(YtActivity::class.java.name, yt.component!!.className)
        assertEquals("https://youtu.be/x", yt.getParcelableExtra<Stream>("data")!!.url)
        // urlType 5 and a page URL with urlType 0 both leave for WebActivity, carrying the url,
        // the current index and the whole list.
        for (s in listOf(Stream("W", "https://site.example/live", urlType = 5), page)) {
            val web = open(streams(Stream("Ok", url("/ok/1.mp3")), s).putExtra("streams_index", 1)).started()
            assertEquals(WebActivity::class.java.name, web.component!!.className)
            assertEquals(s.url to 1, web.getStringExtra("url") to web.getIntExtra("streams_index", -1))
            assertEquals(2, web.getParcelableArrayListExtra<Stream>("streams")!!.size)
        }
        val direct = open(Intent().putExtra("url", "https://site.example/player.php?id=1"))
        assertTrue(direct.isFinishing)
        assertEquals("https://site.example/player.php?id=1", direct.started().getStringExtra("url"))

        // Type 3 plays the ACTION_VIEW data URI itself, and type 2 with an id plays the first
        // stream fetched from event/9.
        ready(open(Intent(Intent.ACTION_VIEW, Uri.parse(url("/ok/data.mp3"))).putExtra("type", 3)))
        server.content["event/9"] = """{"data":[{"name":"E","url":"${url("/ok/event.mp3")}"}]}"""
        ready(open(Intent().putExtra("type", 2).putExtra("id", 9L)))
        assertEquals(listOf("/ok/data.mp3", "/ok/event.mp3"), paths())
        val nothing = open(Intent())
        assertEquals(nothing.getString(R.string.error_generic), nothing.text().text)
    }

    @Test fun mimeComesFromHintOrPathAndWidevineSetsDrm() {
        // The MIME type follows a ".mpd" or ".m3u8" ending on the fragment or the path,
        // case-insensitively and ignoring the query, as in "b.MPD?t=1"; a plain ".mp3" leaves it
        // null. Only a "widevine" drm gives a DRM configuration.
        fun item(s: Stream) = open(streams(s)).exo().currentMediaItem!!.localConfiguration!!
        assertEquals(MimeTypes.APPLICATION_MPD, item(Stream("a", url("/ok/a.mp3#x.mpd"))).mimeType)
        assertEquals(MimeTypes.APPLICATION_MPD, item(Stream("b", url("/ok/b.MPD?t=1"))).mimeType)
        assertNull(item(Stream("d", url("/ok/d.mp3"))).mimeType)
        assertEquals(MimeTypes.APPLICATION_M3U8, item(Stream("c", url("/ok/c.mp3#live.m3u8"))).mimeType)
        val drm = DrmInfo("https://lic.example/", "widevine", null)
        assertEquals(Uri.parse("https://lic.example/"), item(Stream("e", url("/ok/e.mpd"), drm = drm)).drmConfiguration!!.licenseUri)
        assertNull(item(Stream("f", url("/ok/f.mpd"), drm = drm.copy(type = "clearkey"))).drmConfiguration)
    }

    @Test fun hlsPlaylistPlaysItsSegments() {
        ready(open(streams(Stream("Live", url("/hls/live.m3u8")))))
        assertEquals(listOf("/hls/live.m3u8", "/ok/s0.mp3"), paths().take(2))
    }

    @Test fun forbiddenTriesFourHeaderCandidatesThenNextStream() {
        // Stream A always answers 403, and four distinct User-Agent and Referer pairs are expected
        // before B. The first is UA1 without a Referer and the last is UA1 with the origin; one
        // uses an Android 14 Mozilla UA. The origin is the host without a port.
        val a = open(streams(Stream("A", url("/forbidden/a.mp3"), userAgent = "UA1"), Stream("B", url("/ok/b.mp3"))))
        waitFor { run(100); "/ok/b.mp3" in paths() }
        val tries = synchronized(requests) { requests.filter { it.path!!.startsWith("/forbidden/") } }
        val origin = "http://${media.hostName}/"
        assertEquals(4, tries.distinctBy { it.getHeader("User-Agent") to it.getHeader("Referer") }.size)
        assertEquals(listOf("UA1" to null, "UA1" to origin), listOf(tries.first(), tries.last()).map { it.getHeader("User-Agent") to it.getHeader("Referer") })
        assertTrue(tries.any { it.getHeader("User-Agent")!!.startsWith("Mozilla/5.0 (Linux; Android 14") && it.getHeader("Referer") == origin })
        ready(a)
    }

    @Test fun pickedStreamFailureShowsErrorAndPageThatNeverPlaysOpensWeb() {
        val a = open(streams(Stream("A", url("/ok/a.mp3")), Stream("B", url("/gone/b.mp3"))))
        ready(a)
        val list = a.findViewById<RecyclerView>(R.id.streamsList)
        // Picking B by hand and getting its 404 shows error_generic instead of falling back, so A
        // is never requested again.
        a.list().createViewHolder(list, 0).also { a.list().bindViewHolder(it, 1) }.itemView.performClick()
        waitFor { run(200); a.text().visibility == View.VISIBLE && a.text().text == a.getString(R.string.error_generic) }
        assertFalse("/ok/a.mp3" in paths().drop(1))

        val page = open(Intent(Intent.ACTION_VIEW, Uri.parse(url("/e/page.php"))).putExtra("type", 3))
        waitFor { run(200); page.isFinishing }
        assertEquals(url("/e/page.php"), page.started().getStringExtra("url"))
    }

    @Test fun badStatusAfterReadyRePreparesThreeTimesThenShowsError() {
        val a = open(streams(Stream("A", url("/once/a.mp3"))))
        ready(a)
        val players = mutableSetOf(a.exo())
        // as ExoPlayer reports a stream that stops with a bad status; the re-prepared players then meet 500s
        a.onPlayerError(PlaybackException("stopped", null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS))
        // No new player may appear within 1.9 s of the error, so the first re-prepare waits at
        // least that long.
        run(1_900)
        assertNull(a.findViewById<PlayerView>(R.id.playerView).player?.takeIf { it !in players })
        waitFor {
            repeat(10) { run(50); a.findViewById<PlayerView>(R.id.playerView).player?.let { players += it } }
            a.text().text == a.getString(R.string.error_generic) && a.text().visibility == View.VISIBLE
        }
        // The original player plus three re-prepared ones make four.
        assertEquals(4, players.size)
    }

    @Test fun watchdogMovesOnFromAStreamThatNeverGetsReady() {
        val a = open(streams(Stream("A", url("/slow/a.mp3")), Stream("B", url("/ok/b.mp3"))))
        // The watchdog must not fire by 24 s and must have moved on to B by 25.5 s.
        run(24_000)
        assertFalse("/ok/b.mp3" in paths())
        run(1_500)
        ready(a)
        assertEquals("/ok/b.mp3", paths().last())
    }

    @Test fun streamPositionIsSavedResumedAndClearedAtTheEnd() {
        // Positions are stored as "pos_<id>". The stored 8000 wins over RESUME_MS 3000, the entry
        // keeps growing during playback, and reaching the end removes it.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("player_resume", Context.MODE_PRIVATE)
        prefs.edit().putLong("pos_42", 8_000).commit()
        fun start(resume: Long) = Robolectric.buildActivity(PlayerActivity::class.java, streams(Stream("A", url("/ok/a.mp3")))
            .putExtra("id", 42L).putExtra("EVENT_TYPE_KEY", 3).putExtra("RESUME_MS", resume)).setup()
        val a = start(3_000).get()
        ready(a)
        assertTrue(a.exo().currentPosition >= 8_000)
        run(5_000)
        assertTrue(prefs.getLong("pos_42", 0) >= 12_000)
        a.exo().seekTo(a.exo().duration - 200)
        waitFor { run(50); a.exo().playbackState == Player.STATE_ENDED }
        assertFalse(prefs.contains("pos_42"))

        val b = start(4_000)
        ready(b.get())
        assertTrue(b.get().exo().currentPosition < 4_000)
        run(1_000)
        b.pause().stop()
        assertTrue(prefs.getLong("pos_42", 0) > 0)
    }

    @Test fun episodeButtonsWalkTheChain() {
        server.content["stream/6"] = """{"data":[{"name":"Six","url":"${url("/ok/six.mp3")}"}]}"""
        fun start(id: Long, ids: LongArray) = open(streams(Stream("Five", url("/ok/five.mp3"))).putExtra("id", id)
            .putExtra("EVENT_TYPE_KEY", 3).putExtra("RESUME_MS", 30_000L).putExtra("NEXT_STREAM_IDS", ids).putExtra("NEXT_STREAM_NAMES", arrayOf("5", "0", "6")))
        // Id 0 does not count as an episode, so from 5 in [5, 0, 6] previous is disabled and next
        // opens stream 6.
        val a = start(5, longArrayOf(5, 0, 6))
        val prev = a.findViewById<View>(R.id.episode_prev)
        val next = a.findViewById<View>(R.id.episode_next)
        assertEquals(View.VISIBLE to View.VISIBLE, prev.visibility to next.visibility)
        assertEquals(false to true, prev.isEnabled to next.isEnabled)
        next.performClick()
        waitFor { run(50); "/ok/six.mp3" in paths() }
        assertEquals(true to false, prev.isEnabled to next.isEnabled)
        // the caller's resume position is the opened episode's alone
        ready(a)
        assertTrue(a.exo().currentPosition < 5_000)

        assertEquals(View.GONE, start(5, longArrayOf(5, 0)).findViewById<View>(R.id.episode_next).visibility)
        val stranger = start(7, longArrayOf(5, 6))
        assertFalse(stranger.findViewById<View>(R.id.episode_prev).isEnabled || stranger.findViewById<View>(R.id.episode_next).isEnabled)

        // while the next episode is fetched (here in vain), the old one's position is not saved under the new id
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("player_resume", Context.MODE_PRIVATE)
        // Stream 8 is not served; afterwards pos_8 must not exist and pos_5 must keep at least
        // 30000.
        val b = start(5, longArrayOf(5, 8))
        ready(b)
        b.click(R.id.episode_next)
        waitFor { run(50); b.text().text == b.getString(R.string.error_generic) }
        run(5_000)
        assertFalse(prefs.contains("pos_8"))
        assertTrue(prefs.getLong("pos_5", 0) >= 30_000)
    }

    @Test fun broadcastReplacesTheStreamListUnlessEmpty() {
        val a = open(streams(Stream("A", url("/ok/a.mp3"))))
        fun send(vararg s: Stream) {
            a.sendBroadcast(Intent(PlayerActivity.ACTION_STREAMS_UPDATE).setPackage(a.packageName)
                .putParcelableArrayListExtra("streams", arrayListOf(*s)))
            shadowOf(Looper.getMainLooper()).idle()
        }
        send(Stream("X", url("/ok/x.mp3")), Stream("Y", url("/ok/y.mp3")), Stream("Z", url("/ok/z.mp3")))
        assertEquals(3, a.list().itemCount)
        send()
        // An empty list is ignored, so the three streams stay.
        assertEquals(3, a.list().itemCount)
    }

    @Test fun fullScreenAdEveryNthStartFallsBackToCountdown() {
        fun start(): Activity = open(streams(Stream("A", url("/ok/a.mp3")))).also { shadowOf(Looper.getMainLooper()).idle() }
        fun Activity.adShown() = findViewById<View>(R.id.adFrame).visibility == View.VISIBLE

        // Type 0 shows nothing. With type 1 and posi 3, only the third of four starts shows the
        // overlay, so the count carries across activities. With type 2 the countdown reads "5"
        // after one second, and the overlay is gone by 6.5 s or at once on adSkip.
        saveConfig("""{"ad":{"ad_type_full":0,"ad_full_posi":1}}""")
        assertFalse(start().adShown())
        saveConfig("""{"ad":{"ad_type_full":1,"ad_full_posi":3,"startapp":{"app_id":"s"}}}""")
        assertEquals(listOf(false, false, true, false), List(4) { start().adShown() })
        saveConfig("""{"ad":{"ad_type_full":2,"ad_full_posi":1,"admob":{"interstitial":"i"}}}""")
        val a = start()
        assertTrue(a.adShown())
        run(1_000)
        assertEquals("5", a.findViewById<TextView>(R.id.adCountdown).text)
        run(5_500)
        assertFalse(a.adShown())
        val b = start()
        b.click(R.id.adSkip)
        assertFalse(b.adShown())
    }

    @Test fun controlsDriveThePlayerAndHandOffToCast() {
        val slow = open(Intent().putExtra("url", url("/slow/a.mp3")))
        // Against /slow/, which never gets ready, the track button only toasts; once the player is
        // ready it opens a dialog.
        slow.click(R.id.select_tracks_button)
        assertEquals(slow.getString(R.string.track_selection_title), ShadowToast.getTextOfLatestToast())

        val a = open(Intent().putExtra("url", url("/ok/a.mp3")).putExtra("ua", "CastUA"))
        ready(a)
        a.click(R.id.exo_pause)
        assertFalse(a.exo().playWhenReady)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.exo_play).visibility)
        a.click(R.id.exo_play)
        assertTrue(a.exo().playWhenReady)
        a.exo().seekTo(5_000)
        a.click(R.id.exo_ffwd)
        assertTrue(a.exo().currentPosition >= 15_000)
        a.click(R.id.exo_rew)
        assertTrue(a.exo().currentPosition in 5_000..6_000)
        a.click(R.id.select_tracks_button)
        assertNotNull(ShadowDialog.getLatestDialog())
        val view = a.findViewById<PlayerView>(R.id.playerView)
        // Each click raises resizeMode by one and wraps from 3 to 0.
        assertEquals(listOf(1, 2, 3, 0), List(4) { a.click(R.id.resize_mode); view.resizeMode })
        assertEquals(View.GONE, a.findViewById<View>(R.id.pip).visibility)
        a.click(R.id.dlna_button)
        assertEquals(a.getString(R.string.choose_device), ShadowToast.getTextOfLatestToast())
        assertEquals(ControlActivity::class.java.name, a.started().component!!.className)

        // The cast intent carries the media URI and its headers as a flat name-then-value array
        // holding the "ua" extra, and the player finishes.
        a.click(R.id.cast_button)
        val cast = a.started()
        assertEquals("com.instantbits.cast.webvideo" to Uri.parse(url("/ok/a.mp3")), cast.`package` to cast.data)
        assertEquals(listOf("User-Agent", "CastUA"), cast.getStringArrayExtra("android.media.intent.extra.HTTP_HEADERS")!!.toList())
        assertTrue(a.isFinishing)

        // checkActivities(true) makes startActivity throw for unresolvable intents, so the cast
        // app counts as missing and the player stays open with a dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val b = open(Intent().putExtra("url", url("/ok/a.mp3")))
        b.click(R.id.cast_button)
        assertFalse(b.isFinishing)
        assertNotNull(ShadowDialog.getLatestDialog())
    }

    @Test fun webScreenShowsItsUrl() {
        val web = Robolectric.buildActivity(WebActivity::class.java, Intent().putExtra("url", "https://site.example/p.html")).setup().get()
        assertEquals("https://site.example/p.html", shadowOf(web.findViewById<WebView>(R.id.web)).lastLoadedUrl)
    }

    companion object {

        /** An HLS media playlist of two MP3 segments (packed audio). */
        const val HLS = "#EXTM3U\n#EXT-X-TARGETDURATION:60\n#EXTINF:60,\n/ok/s0.mp3\n#EXTINF:60,\n/ok/s1.mp3\n#EXT-X-ENDLIST\n"

        /** 60 s of silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz). */
        val MP3 = ByteArray(60 * 44100 / 1152 * 417).also {
            // The array holds 60 * 44100 / 1152 = 2296 blocks of 417 bytes, 957432 in all. Each
            // block gets the same four leading bytes and stays zero elsewhere, and f + 3 stays in
            // bounds because the size is an exact multiple of 417.
            for (f in it.indices step 417) {
                it[f] = 0xFF.toByte(); it[f + 1] = 0xFB.toByte(); it[f + 2] = 0x90.toByte(); it[f + 3] = 0x64
            }
        }
    }
}
