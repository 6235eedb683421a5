/*
 * Plays a link from the Stream extra data in a WebView. It pulls a YouTube video id out of the URL
 * and loads the embed player with autoplay, falling back to the raw URL when no id is found.
 */
package dev.google.ytvclib.ui.main

import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import dev.google.ytvclib.app.AppLog
import dev.google.ytvclib.data.model.Stream
import dev.google.ytvplayer.R

class YtActivity : AppCompatActivity() {

    private val youtubeIdRegex = Regex("(?<=youtu\\.be/|watch\\?v=|/videos/|embed/)[^#&?]*")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        val data = intent.getParcelableExtra<Stream>("data")
        // A missing extra gives an empty URL, which has no id and is then loaded as is.
        val url = data?.url ?: ""
        AppLog.i("YtActivity.onCreate url=$url")
        val videoId = extractVideoId(url)
        val embedUrl = "https://www.youtube.com/embed/$videoId?autoplay=1"
        AppLog.i("YtActivity videoId=$videoId embedding=${videoId.isNotEmpty()}")

        // Если извлечь videoId не вышло — грузим исходный URL как есть.
        findViewById<WebView>(R.id.web).loadPlaying(if (videoId.isNotEmpty()) embedUrl else url)
    }

    private fun extractVideoId(url: String): String {
        // No match gives an empty string, and so does a matching prefix followed directly by ?, #
        // or &.
        return youtubeIdRegex.find(url)?.value ?: ""
    }
}

/** Loads [url] with scripts, DOM storage and untapped media playback on; WebActivity shows its pages the same way. */
internal fun WebView.loadPlaying(url: String) {
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    settings.mediaPlaybackRequiresUserGesture = false
    webViewClient = WebViewClient()
    webChromeClient = WebChromeClient()
    loadUrl(url)
}
