/*
 * Shows an HTML string or a URL from the intent extras html and url in a script-enabled WebView,
 * and closes itself when neither is given.
 */
package dev.google.ytvclib.ui.main

import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import dev.google.ytvplayer.R

class PkAdActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pk_ad)
        val url = intent.getStringExtra("url")
        val html = intent.getStringExtra("html")

        val webView = findViewById<WebView>(R.id.wv)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = WebChromeClient()

        // Inline HTML wins when both extras are present; the null base URL means it loads as if
        // from about:blank.
        if (!html.isNullOrEmpty()) {
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        } else if (!url.isNullOrEmpty()) {
            webView.loadUrl(url)
        } else {
            // With nothing to show, the activity finishes rather than staying blank.
            finish()
        }
    }
}
