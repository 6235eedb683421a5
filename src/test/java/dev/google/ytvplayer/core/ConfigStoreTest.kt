/*
 * Checks how ConfigStore keeps a Config in the "app" shared preferences under Robolectric, and
 * checks the C cipher it uses. A saved config sits under "config" in a form that hides its fields,
 * yet it reads back equal. Plain JSON placed there directly still reads, and unparseable text
 * reads as null.
 */
package dev.google.ytvplayer.core

import android.content.Context
import dev.google.ytvclib.data.network.Config
import dev.google.ytvclib.data.network.Coupon
import dev.google.ytvclib.data.network.Nav
import dev.google.ytvclib.utils.C
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigStoreTest {
    /**
     * A getter, so each use reads the preferences of the application Robolectric built for the
     * running test.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE)

    @Test fun configIsKeptEncryptedAndReadBack() {
        val config = Config(nav = Nav(email = "a@b.c"), contentApi = "http://c/")
        ConfigStore.saveConfig(config)
        val raw = prefs.getString("config", null)!!
        // The email would appear in plain JSON, so its absence shows the stored value is encoded.
        assertFalse(raw.contains("a@b.c"))
        assertEquals(config, ConfigStore.getConfig())

        prefs.edit().putString("config", """{"content_api":"http://plain/"}""").commit()
        assertEquals("http://plain/", ConfigStore.getConfig()!!.contentApi)
        prefs.edit().putString("config", "not a config").commit()
        assertNull(ConfigStore.getConfig())
    }

    @Test fun premiumOnlyWhileExpiryInSecondsIsAhead() {
        assertFalse(ConfigStore.isPremium())
        // Expiry is in epoch seconds: with now at 1000, an expireAt of 1060 counts as premium and
        // 940 does not.
        val now = System.currentTimeMillis() / 1000
        ConfigStore.saveConfig(Config(premium = Coupon(expireAt = now + 60)))
        assertTrue(ConfigStore.isPremium())
        ConfigStore.saveConfig(Config(premium = Coupon(expireAt = now - 60)))
        assertFalse(ConfigStore.isPremium())
    }

    @Test fun decryptionNeedsTheSameKeyAndItsOwnOutput() {
        val c = C.getInstance()
        assertEquals("{\"a\":1}", c.dec(c.enc("{\"a\":1}", "k"), "k"))
        for (bad in listOf({ c.dec(c.enc("x", "k"), "other") }, { c.dec("{\"a\":1}", "k") }, { c.dec("AAAA", "k") })) {
            // fail() throws AssertionError, which is an Error and not an Exception, so it escapes
            // this catch; any call that returns normally fails the test.
            try { bad(); fail() } catch (_: Exception) {}
        }
    }
}
