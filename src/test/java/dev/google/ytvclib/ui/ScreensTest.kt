/*
 * Robolectric checks of two screens: PkAdActivity loads an inline "html" extra in preference to a
 * "url" extra and finishes when it has neither, and ControlActivity shows its no-device view while
 * its device list is empty.
 */
package dev.google.ytvclib.ui

import android.content.Intent
import android.view.View
import android.webkit.WebView
import dev.google.ytvclib.ui.dlna.ControlActivity
import dev.google.ytvclib.ui.main.PkAdActivity
import dev.google.ytvplayer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private fun adPage(intent: Intent) = Robolectric.buildActivity(PkAdActivity::class.java, intent).setup().get()

    @Test fun adPagePrefersInlineHtmlThenUrlElseCloses() {
        val both = adPage(Intent().putExtra("html", "<b>ad</b>").putExtra("url", "https://ad.example/"))
        val web = shadowOf(both.findViewById<WebView>(R.id.wv))
        assertEquals("<b>ad</b>", web.lastLoadDataWithBaseURL.data)
        // With both extras present the html goes through loadDataWithBaseURL, and no URL is loaded
        // at all.
        assertNull(web.lastLoadedUrl)
        val url = adPage(Intent().putExtra("url", "https://ad.example/"))
        assertEquals("https://ad.example/", shadowOf(url.findViewById<WebView>(R.id.wv)).lastLoadedUrl)
        assertFalse(url.isFinishing)
        // setup() runs onCreate, so an intent with neither extra is expected to finish the
        // activity straight away.
        assertTrue(adPage(Intent()).isFinishing)
    }

    @Test fun dlnaScreenShowsNoDeviceWhileEmpty() {
        val a = Robolectric.buildActivity(ControlActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.no_device).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.deviceList).visibility)
    }
}
