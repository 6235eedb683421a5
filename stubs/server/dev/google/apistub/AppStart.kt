// Starts the app the way Android's launcher does, under Robolectric (the app's host here), against
// the API stand-in on 127.0.0.1, and prints each screen that comes up:
//   mvn -q test -Dtest=AppStart [-Dapi.data=DIR] [-Did=N [-Dtype=1|2|3]]
// DIR holds config.json and channel|event|stream/<id>.json (default: stubs/server/data); an id
// starts SplashActivity with extras id and EVENT_TYPE_KEY, as another app would.
package dev.google.apistub

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import dev.google.ytvplayer.ui.MainActivity
import dev.google.ytvplayer.ui.splash.SplashActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val server = ApiServer()
        server.load(File(System.getProperty("api.data") ?: "stubs/server/data"))
        val app = RuntimeEnvironment.getApplication()
        val id = System.getProperty("id")?.toLongOrNull()
        var intent: Intent? = if (id != null) {
            Intent(app, SplashActivity::class.java).putExtra("id", id)
                .putExtra("EVENT_TYPE_KEY", System.getProperty("type")?.toIntOrNull() ?: 1)
        } else {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        }
        while (intent != null) {
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            runUntil(5_000) { shadowOf(app).peekNextStartedActivity() != null }
            println("== ${cls.simpleName}${if (activity.isFinishing) " (finished)" else ""}")
            texts(activity.window.decorView).forEach { println("   $it") }
            intent = shadowOf(app).nextStartedActivity?.takeIf { it.component != null }
        }
        server.shutdown()
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is WebView -> listOf("page: ${v.url}")
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}

/** Runs the main looper until [done] holds or [timeoutMs] has passed; returns whether it held. */
fun runUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        if (System.currentTimeMillis() >= end) return false
        Thread.sleep(20)
    }
}
