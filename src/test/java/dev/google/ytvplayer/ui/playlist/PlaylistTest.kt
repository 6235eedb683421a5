/*
 * Exercises PlayListFragment inside HomeActivity against the app's AppDB. The list mirrors urlDao
 * rows, and the add_url sheet validates input, then inserts a row or edits one. Delete asks for
 * confirmation, and tapping a row routes YouTube and Vimeo links to YtActivity and other links to
 * PlayerActivity. Database writes and list updates finish after the triggering call, so the
 * helpers poll with waitFor, which keeps running the main looper until the view or database
 * catches up. Each test starts with emptied tables and the playlist opened from the home screen's
 * play button.
 */
package dev.google.ytvplayer.ui.playlist

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import dev.google.ytvclib.data.model.Stream
import dev.google.ytvclib.ui.main.PlayerActivity
import dev.google.ytvclib.ui.main.YtActivity
import dev.google.ytvplayer.R
import dev.google.ytvplayer.TestEnv.waitFor
import dev.google.ytvplayer.ui.home.HomeActivity
import dev.google.ytvplib.data.db.AppDB
import dev.google.ytvplib.data.model.Url
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class PlaylistTest {
    private val dao = AppDB.getInstance(RuntimeEnvironment.getApplication()).urlDao()
    private lateinit var screen: ActivityController<HomeActivity>
    private lateinit var home: HomeActivity
    private lateinit var list: PlayListFragment
    private val rows get() = list.requireView().findViewById<RecyclerView>(R.id.recycler_view)

    @Before fun openPlaylist() {
        val db = AppDB.getInstance(RuntimeEnvironment.getApplication())
        // The tables are cleared on a separate thread, and join() waits so they are empty before
        // the activity is built.
        thread { db.clearAllTables() }.join()
        screen = Robolectric.buildActivity(HomeActivity::class.java).setup()
        home = screen.get()
        home.findViewById<View>(R.id.btn_play).performClick()
        // Idling completes the navigation to the playlist before findList looks for the fragment.
        shadowOf(Looper.getMainLooper()).idle()
        findList()
    }

    /**
     * The fragment is the nav host's primary child. It must be looked up again after
     * screen.recreate(), because the old instance is gone.
     */
    private fun findList() {
        list = (home.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment as PlayListFragment
    }

    /**
     * Takes the first value the getAll flow emits as a snapshot of the current rows.
     */
    private fun saved() = runBlocking { dao.getAll().first() }

    private fun row(i: Int): View {
        // Waits until at least i + 1 rows are laid out, e.g. two rows for row(1).
        waitFor { rows.childCount > i }
        return rows.getChildAt(i)
    }

    /**
     * The row menu opens through the more button or a long press. The chosen item is then fired
     * through the popup's click listener directly.
     */
    private fun menu(row: View, item: Int, longPress: Boolean = false) {
        if (longPress) row.performLongClick() else row.findViewById<View>(R.id.more).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
    }

    private fun sheet(): View {
        // The sheet is a child fragment tagged add_url. Its view exists only after its transaction
        // has run.
        waitFor { list.childFragmentManager.findFragmentByTag("add_url")?.view != null }
        return list.childFragmentManager.findFragmentByTag("add_url")!!.requireView()
    }

    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun View.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()

    @Test fun listFollowsTheDatabase() {
        // An empty table shows no_item. After an insert, the row appears at index 0 and no_item is
        // hidden.
        waitFor { list.requireView().findViewById<View>(R.id.no_item).visibility == View.VISIBLE }
        runBlocking { dao.insert(Url("One", "http://a/1.m3u8", "")) }
        assertEquals("One", row(0).findViewById<TextView>(R.id.title).text)
        assertEquals("http://a/1.m3u8", row(0).findViewById<TextView>(R.id.url).text)
        assertEquals(View.GONE, list.requireView().findViewById<View>(R.id.no_item).visibility)
    }

    @Test fun addNeedsTitleAndUrlThenInserts() {
        list.requireView().findViewById<View>(R.id.floating_action_button).performClick()
        val s = sheet()
        s.type(R.id.title_edit, "  ")
        s.findViewById<View>(R.id.add).performClick()
        // A title of only spaces counts as missing, and the empty URL gets its own error.
        assertEquals(home.getString(R.string.error_title), s.error(R.id.title))
        assertEquals(home.getString(R.string.error_url), s.error(R.id.url))
        s.type(R.id.title_edit, "News")
        // Typing a title clears its error at once, before the next press of add.
        assertNull(s.error(R.id.title))
        s.type(R.id.url_edit, " http://n/live.m3u8 ")
        s.findViewById<View>(R.id.add).performClick()
        waitFor { list.childFragmentManager.findFragmentByTag("add_url") == null }
        // The URL is saved trimmed and the user agent empty. The id comes from the saved row
        // because the database assigns it.
        assertEquals(listOf(Url("News", "http://n/live.m3u8", "", saved()[0].id)), saved())
    }

    @Test fun editKeepsTheRowIdAndDeleteAsksFirst() {
        runBlocking { dao.insert(Url("Old", "http://o/1", "UA")) }
        val id = saved()[0].id
        menu(row(0), R.id.action_edit)
        sheet()
        // a recreated sheet (say, after rotation) still edits that row
        screen.recreate()
        home = screen.get()
        findList()
        val s = sheet()
        assertEquals(home.getString(R.string.edit_url), s.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).title)
        assertEquals("UA", s.findViewById<EditText>(R.id.ua_edit).text.toString())
        s.type(R.id.title_edit, "New")
        s.findViewById<View>(R.id.add).performClick()
        waitFor { saved()[0].title == "New" }
        assertEquals(listOf(Url("New", "http://o/1", "UA", id)), saved())

        menu(row(0), R.id.action_delete, longPress = true)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(1, saved().size)
        menu(row(0), R.id.action_delete)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { saved().isEmpty() }
        waitFor { list.requireView().findViewById<View>(R.id.no_item).visibility == View.VISIBLE }
    }

    @Test fun youTubeLinksOpenYtActivityOthersThePlayer() {
        val links = listOf("https://youtu.be/a1", "https://www.youtube.com/watch?v=b2", "https://vimeo.com/videos/c3",
            "http://tv/live.m3u8")
        runBlocking { links.forEach { dao.insert(Url("T", it, "UA")) } }
        // Collects the Intent each row's click started, in row order.
        val opened = links.indices.map { row(it).performClick(); shadowOf(home).nextStartedActivity }
        for (i in 0..2) {
            assertEquals(YtActivity::class.java.name, opened[i].component!!.className)
            // The Stream extra "data" carries the title, the link and 0, with the row's user agent
            // passed as host.
            assertEquals(Stream("T", links[i], 0, host = "UA"), opened[i].getParcelableExtra<Stream>("data"))
        }
        assertEquals(PlayerActivity::class.java.name, opened[3].component!!.className)
        // Other links go to PlayerActivity as separate string extras url, title and ua.
        assertEquals(listOf("http://tv/live.m3u8", "T", "UA"), listOf("url", "title", "ua").map { opened[3].getStringExtra(it) })
    }

    @Test fun youTubeScreenEmbedsTheVideoIdElseLoadsTheUrl() {
        fun loaded(url: String): String {
            val yt = Robolectric.buildActivity(YtActivity::class.java, Intent().putExtra("data", Stream("T", url))).setup().get()
            return shadowOf(yt.findViewById<WebView>(R.id.web)).lastLoadedUrl
        }
        // YtActivity turns watch?v=, youtu.be and embed links into an embed URL with autoplay=1,
        // dropping other query parameters such as t and si. Any other URL is loaded unchanged.
        assertEquals("https://www.youtube.com/embed/x9?autoplay=1", loaded("https://www.youtube.com/watch?v=x9&t=5"))
        assertEquals("https://www.youtube.com/embed/y8?autoplay=1", loaded("https://youtu.be/y8?si=1"))
        assertEquals("https://www.youtube.com/embed/z7?autoplay=1", loaded("https://www.youtube.com/embed/z7"))
        assertEquals("https://example.com/page", loaded("https://example.com/page"))
    }
}
