package dev.google.ytvplayer

import android.content.Intent
import dev.google.ytvplayer.TestEnv.config
import dev.google.ytvplayer.TestEnv.server
import dev.google.ytvplayer.TestEnv.waitFor
import dev.google.ytvplayer.ui.MainActivity
import dev.google.ytvplayer.ui.home.HomeActivity
import dev.google.ytvplayer.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before fun setUp() = server.reset()

    @Test fun launcherOpensSplashThenHome() {
        server.config = config()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.isFinishing)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, next.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, next).setup().get()
        waitFor { splash.isFinishing }
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
