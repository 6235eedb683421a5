/*
 * Tests app start-up against the shared test server. They cover YtvApp's cached and refreshed
 * config, the hand-off from MainActivity to SplashActivity, the update gate, and how Splash turns
 * an external id and EVENT_TYPE_KEY into a stream lookup. Where Splash went is read from the
 * intent it started, after waiting for it to finish.
 */
package dev.google.ytvplayer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.startapp.sdk.adsbase.StartAppSDK
import dev.google.ytvclib.data.model.Stream
import dev.google.ytvclib.data.network.NetworkModule
import dev.google.ytvclib.ui.main.PlayerActivity
import dev.google.ytvplayer.TestEnv.base
import dev.google.ytvplayer.TestEnv.calls
import dev.google.ytvplayer.TestEnv.config
import dev.google.ytvplayer.TestEnv.saveConfig
import dev.google.ytvplayer.TestEnv.server
import dev.google.ytvplayer.TestEnv.waitFor
import dev.google.ytvplayer.core.ConfigStore
import dev.google.ytvplayer.ui.MainActivity
import dev.google.ytvplayer.ui.home.HomeActivity
import dev.google.ytvplayer.ui.splash.SplashActivity
import dev.google.ytvplayer.ui.update.UpdateActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest : ServerTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Runs SplashActivity until it hands on, and returns the intent it started. */
    private fun splash(intent: Intent = Intent()): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        waitFor { splash.isFinishing }
        return shadowOf(splash).nextStartedActivity
    }

    private fun Intent.opens(cls: Class<out Activity>) = assertEquals(cls.name, component!!.className)

    @Test fun appStartInitsStartAppFromCacheThenRefreshesConfig() {
        saveConfig("""{"ad":{"startapp":{"app_id":"cached"}}}""")
        (app as YtvApp).onCreate()
        assertEquals("cached", StartAppSDK.appId)

        val fresh = """"ad":{"startapp":{"app_id":"fresh"}}"""
        server.config = config(fresh).replace("127.0.0.1", "localhost")
        (app as YtvApp).onCreate()
        waitFor { StartAppSDK.appId == "fresh" }
        assertEquals("fresh", ConfigStore.getConfig()!!.ad!!.startApp!!.appId)
        server.content["stream/1"] = """{"data":[]}"""
        runBlocking { NetworkModule.streamApi.getStream("1") }
        assertTrue(server.requests.contains("localhost/api/stream/1"))
        NetworkModule.setStreamApiHost(base)
    }

    @Test fun launcherOpensSplashThenHomeWithConfigSaved() {
        server.config = config(""""nav":{"email":"a@b.c"}""")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.isFinishing)
        val next = shadowOf(main).nextStartedActivity
        next.opens(SplashActivity::class.java)
        splash(next).opens(HomeActivity::class.java)
        assertEquals("a@b.c", ConfigStore.getConfig()!!.nav!!.email)
    }

    @Test fun failedConfigFetchStillOpensHome() {
        // With no config served, Splash still opens Home and nothing is cached.
        splash().opens(HomeActivity::class.java)
        assertEquals(null, ConfigStore.getConfig())
    }

    @Test fun newerVersionOpensUpdateScreen() {
        // version_code 2 is above the installed 1, as the versions line shows, so UpdateActivity
        // opens; its button opens the link and finishes the activity.
        server.config = config(""""app":{"version_code":2,"update_msg":"Get 2","download_link":"https://x.example/a.apk"}""")
        val next = splash()
        next.opens(UpdateActivity::class.java)
        val update = Robolectric.buildActivity(UpdateActivity::class.java, next).setup().get()
        assertEquals("Get 2", update.findViewById<TextView>(R.id.message).text)
        assertEquals(app.getString(R.string.update_versions, 1, 2), update.findViewById<TextView>(R.id.versions).text)
        update.findViewById<View>(R.id.btn_update).performClick()
        assertEquals(Uri.parse("https://x.example/a.apk"), shadowOf(update).nextStartedActivity.data)
        assertTrue(update.isFinishing)
    }

    @Test fun updateGateIsStrictAndScreenKeepsDefaults() {
        // An equal version goes to Home, so only a strictly higher one gates. A blank message
        // falls back to the default text, and without a link the update button is hidden.
        server.config = config(""""app":{"version_code":1}""")
        splash().opens(HomeActivity::class.java)

        val update = Robolectric.buildActivity(UpdateActivity::class.java, Intent().putExtra("message", " ")).setup().get()
        assertEquals(app.getString(R.string.update_message), update.findViewById<TextView>(R.id.message).text)
        assertEquals(View.GONE, update.findViewById<View>(R.id.btn_update).visibility)
        update.findViewById<View>(R.id.btn_exit).performClick()
        assertTrue(update.isFinishing)
        val back = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        back.onBackPressed()
        assertTrue(back.isFinishing)
    }

    @Test fun externalLaunchOpensPlayerWithResolvedStreams() {
        // The resolved list and the id, type, resume and episode extras all reach PlayerActivity
        // unchanged.
        server.content["stream/7"] = """{"data":[{"name":"A","url":"http://h/a.m3u8","user_agent":"UA"}]}"""
        val next = splash(
            Intent().putExtra("id", 7L).putExtra("EVENT_TYPE_KEY", 3).putExtra("RESUME_MS", 9000L)
                .putExtra("NEXT_STREAM_IDS", longArrayOf(7, 8)).putExtra("NEXT_STREAM_NAMES", arrayOf("a", "b"))
        )
        next.opens(PlayerActivity::class.java)
        assertEquals(listOf(Stream("A", "http://h/a.m3u8", userAgent = "UA")), next.getParcelableArrayListExtra<Stream>("streams"))
        assertEquals(7L, next.getLongExtra("id", 0))
        assertEquals(3, next.getIntExtra("EVENT_TYPE_KEY", 0))
        assertEquals(9000L, next.getLongExtra("RESUME_MS", 0))
        assertArrayEquals(longArrayOf(7, 8), next.getLongArrayExtra("NEXT_STREAM_IDS"))
        assertArrayEquals(arrayOf("a", "b"), next.getStringArrayExtra("NEXT_STREAM_NAMES"))
    }

    @Test fun externalLaunchPicksEndpointByTypeAndFallsBackToHome() {
        server.content["channel/4"] = """{"data":[{"name":"C","url":"http://h/c.m3u8"}]}"""
        server.content["event/4"] = """{"data":[]}"""
        // Types 1, 2, 9 and 3 hit channel, event, channel and stream, so an unknown type uses
        // channel. An empty event list and an unserved stream both fall back to Home.
        val opened = listOf(1, 2, 9, 3).map { type -> splash(Intent().putExtra("id", 4L).putExtra("EVENT_TYPE_KEY", type)) }
        opened[0].opens(PlayerActivity::class.java)
        assertEquals(null, opened[0].getLongArrayExtra("NEXT_STREAM_IDS"))
        opened[1].opens(HomeActivity::class.java)
        opened[2].opens(PlayerActivity::class.java)
        opened[3].opens(HomeActivity::class.java)
        assertEquals(
            listOf("channel/4", "event/4", "channel/4", "stream/4"),
            calls().map { it.substringAfter("/api/") }
        )
    }
}
