/*
 * Counts down six seconds, showing the whole seconds left each second, then calls the player's
 * dismissAd.
 */
package dev.google.ytvclib.ui.main

import android.os.CountDownTimer
import android.widget.TextView

class AdCountdownTimer(
    private val countdown: TextView,
    private val activity: PlayerActivity
) : CountDownTimer(6000, 1000) {
    override fun onTick(millisUntilFinished: Long) {
        // At 5500 ms left this shows 6 and at 500 ms shows 1, so the label never reads 0.
        countdown.text = (millisUntilFinished / 1000 + 1).toString()
    }

    override fun onFinish() {
        activity.dismissAd()
    }
}
