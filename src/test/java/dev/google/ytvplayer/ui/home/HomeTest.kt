/*
 * Drives HomeActivity under Robolectric, checking the play button's navigation, which banner view
 * ad_type picks, back and exit handling, and the Intents the drawer items start. home() saves the
 * config before the activity is built, because the banner is chosen during setup. Later saveConfig
 * calls in the same test change what the share item sends without a rebuild, so that item reads
 * the config on each tap.
 */
package dev.google.ytvplayer.ui.home

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.fragment.NavHostFragment
import com.google.android.gms.ads.AdView
import com.google.android.material.navigation.NavigationView
import com.startapp.sdk.ads.banner.Banner
import dev.google.ytvplayer.R
import dev.google.ytvplayer.TestEnv.saveConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /**
     * With null json nothing is saved, and whatever config an earlier call in the same test cached
     * stays in effect.
     */
    private fun home(json: String? = null): HomeActivity {
        json?.let { saveConfig(it) }
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    private fun HomeActivity.nav() =
        (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    /**
     * The first child of banner_container, or null when no banner view was added.
     */
    private fun HomeActivity.banner(): View? = findViewById<ViewGroup>(R.id.banner_container).getChildAt(0)

    @Test fun playOpensThePlaylist() {
        val h = home()
        assertNotNull(h.supportActionBar)
        h.findViewById<View>(R.id.btn_play).performClick()
        assertEquals(R.id.playListFragment, h.nav().currentDestination!!.id)
    }

    @Test fun bannerFollowsAdType() {
        val ids = """"startapp":{"app_id":"s"},"admob":{"banner":"b"}"""
        // ad_type 0 adds nothing; type 1 adds a Banner only when a startapp app_id is present, as
        // the next line shows.
        assertNull(home("""{"ad":{"ad_type":0,$ids}}""").banner())
        assertTrue(home("""{"ad":{"ad_type":1,$ids}}""").banner() is Banner)
        assertNull(home("""{"ad":{"ad_type":1,"admob":{"banner":"b"}}}""").banner())
        val adView = home("""{"ad":{"ad_type":2,$ids}}""").banner() as AdView
        assertEquals("b", adView.adUnitId)
        // Running the looper delivers the no-fill callback that AdView.loadAd posted, after which
        // the view must be GONE.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, adView.visibility)
        // An unrecognised type such as 7 also gets an AdView, but a blank admob banner id gives
        // none, and so does a config with no ad section.
        assertTrue(home("""{"ad":{"ad_type":7,$ids}}""").banner() is AdView)
        assertNull(home("""{"ad":{"ad_type":2,"admob":{"banner":" "},"startapp":{"app_id":"s"}}}""").banner())
        assertNull(home().banner())
    }

    @Test fun exitMenuAndBackClosingDrawerThenTwoPresses() {
        val h = home()
        val drawer = h.findViewById<DrawerLayout>(R.id.drawer_layout)
        // The drawer is opened without animation, so the first back press only closes it: no toast
        // and no finish.
        assertTrue(h.onSupportNavigateUp())
        // the drawer's slide needs drawing, which Robolectric does not do: open and close it at once
        drawer.openDrawer(GravityCompat.START, false)
        h.onBackPressed()
        assertNull(ShadowToast.getLatestToast())
        assertFalse(h.isFinishing)
        drawer.closeDrawer(GravityCompat.START, false)
        h.onBackPressed()
        // The first press with the drawer closed shows the press_back toast instead of finishing.
        assertEquals(h.getString(R.string.press_back), ShadowToast.getTextOfLatestToast())
        assertFalse(h.isFinishing)
        // Setting lastBackPressed 4100 ms back makes the earlier press too old to count. The next
        // press then acts as a first press again, and only the one after it finishes.
        HomeActivity::class.java.getDeclaredField("lastBackPressed").apply { isAccessible = true }
            .setLong(h, System.currentTimeMillis() - 4100)
        h.onBackPressed()
        assertFalse(h.isFinishing)
        h.onBackPressed()
        assertTrue(h.isFinishing)

        val other = home()
        // The options-menu exit item finishes a fresh activity.
        shadowOf(other).clickMenuItem(R.id.exit)
        assertTrue(other.isFinishing)
    }

    @Test fun drawerItemsOpenMarketShareBrowserAndMail() {
        val h = home("""{"player":{"link":"P"},"app":{"download_link":"D"},"nav":{"share":"N","privacy_policy":"https://p.example/","email":"m@x.y"}}""")
        // Runs a drawer item's action and returns the Intent it started, or null when it started
        // none.
        fun tap(id: Int): Intent? {
            h.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
            return shadowOf(h).nextStartedActivity
        }
        fun shared() = tap(R.id.nav_share)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)

        assertEquals(Uri.parse("market://details?id=dev.google.ytvplayer"), tap(R.id.nav_rate)!!.data)
        val chooser = tap(R.id.nav_share)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("text/plain", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        assertEquals(Uri.parse("https://p.example/"), tap(R.id.nav_policy)!!.data)
        val mail = tap(R.id.nav_contact)!!
        assertEquals(Intent.ACTION_SENDTO to Uri.parse("mailto:m@x.y"), mail.action to mail.data)

        // Share text goes by precedence. A non-blank player.link wins, so " " falls through to
        // app.download_link, then to nav.share, then to the share_msg string.
        assertEquals("P", shared())
        saveConfig("""{"player":{"link":" "},"app":{"download_link":"D"},"nav":{"share":"N"}}""")
        assertEquals("D", shared())
        saveConfig("""{"nav":{"share":"N"}}""")
        assertEquals("N", shared())
        saveConfig("{}")
        assertEquals(h.getString(R.string.share_msg), shared())
        // With no privacy_policy or email in the config, neither item starts an activity.
        assertNull(tap(R.id.nav_policy))
        assertNull(tap(R.id.nav_contact))
        // From here on, Robolectric throws ActivityNotFoundException for any Intent that no
        // activity resolves. A policy URL without a scheme resolves to nothing, so the tap must
        // neither throw nor start an activity.
        shadowOf(h.application).checkActivities(true)
        saveConfig("""{"nav":{"privacy_policy":"p.example/policy"}}""")
        assertNull(tap(R.id.nav_policy))
    }

    @Test fun policyItemWithoutUrlShowsTheBundledPageAndBackReturnsHome() {
        val h = home()
        h.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_policy, 0)
        // Idling lets the navigation to policyFragment complete before its view is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.policyFragment, h.nav().currentDestination!!.id)
        val page = h.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment!!.requireView() as WebView
        assertEquals("file:///android_asset/policy.html", shadowOf(page).lastLoadedUrl)
        assertTrue(h.assets.open("policy.html").reader().readText().contains("Privacy policy"))
        h.onBackPressed()
        assertEquals(R.id.homeFragment, h.nav().currentDestination!!.id)
    }
}
