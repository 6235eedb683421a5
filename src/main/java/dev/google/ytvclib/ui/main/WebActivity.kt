/*
 * Shows a page in the layout's WebView: onCreate reads the "url" extra, with a missing extra
 * becoming an empty string, logs it and hands it to loadPlaying.
 */
package dev.google.ytvclib.ui.main

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import dev.google.ytvclib.app.AppLog
import dev.google.ytvplayer.R

/**
 * Shows a page URL that the player cannot play itself.
 */
class WebActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        val url = intent.getStringExtra("url").orEmpty()
        AppLog.i("WebActivity.onCreate url=$url")

        findViewById<WebView>(R.id.web).loadPlaying(url)
    }
}
