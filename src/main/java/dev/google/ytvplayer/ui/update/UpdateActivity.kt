/*
 * Shows an update prompt built from intent extras: an optional message, the current and new
 * version numbers, and a download link. The update button, the exit button and the back press each
 * end with finishAffinity, so the user does not drop back into the app's earlier screens.
 */
package dev.google.ytvplayer.ui.update

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import dev.google.ytvclib.app.AppLog
import dev.google.ytvplayer.R

class UpdateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLog.i("UpdateActivity.onCreate")

        setContentView(R.layout.activity_update)

        // Missing extras become an empty string or 0, so a launch with no extras shows version 0
        // twice and hides the update button.
        val message = intent.getStringExtra(EXTRA_MESSAGE).orEmpty()
        val downloadLink = intent.getStringExtra(EXTRA_DOWNLOAD_LINK).orEmpty()
        val newVersion = intent.getIntExtra(EXTRA_NEW_VERSION, 0)
        val currentVersion = intent.getIntExtra(EXTRA_CURRENT_VERSION, 0)

        val tvMessage = findViewById<TextView>(R.id.message)
        // A blank message leaves whatever text the layout gives this view.
        if (message.isNotBlank()) {
            tvMessage.text = message
        }

        findViewById<TextView>(R.id.versions).text =
            getString(R.string.update_versions, currentVersion, newVersion)

        val btnUpdate = findViewById<Button>(R.id.btn_update)
        if (downloadLink.isBlank()) {
            btnUpdate.visibility = View.GONE
        } else {
            btnUpdate.setOnClickListener {
                // Failures to open the link, such as no app able to handle it, are logged rather
                // than thrown, and finishAffinity runs either way.
                runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadLink)))
                }.onFailure {
                    AppLog.e("UpdateActivity open download link failed", it)
                }
                finishAffinity()
            }
        }

        findViewById<TextView>(R.id.btn_exit).setOnClickListener {
            finishAffinity()
        }
    }

    /**
     * Back closes every activity of this affinity instead of returning to a previous screen.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        finishAffinity()
    }

    companion object {
        const val EXTRA_MESSAGE = "message"
        const val EXTRA_DOWNLOAD_LINK = "download_link"
        const val EXTRA_NEW_VERSION = "new_version"
        const val EXTRA_CURRENT_VERSION = "current_version"
    }
}
