/*
 * The launcher activity sets no content view and keeps no state.
 */
package dev.google.ytvplayer.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import dev.google.ytvclib.app.AppLog
import dev.google.ytvplayer.ui.splash.SplashActivity

/**
 * Launcher entry point. Immediately forwards to [SplashActivity] and finishes.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLog.i("MainActivity(launcher) -> SplashActivity")
        startActivity(Intent(this, SplashActivity::class.java))
        // Finishing here keeps this activity off the back stack, so Back from the splash screen
        // does not come back to it.
        finish()
    }
}
