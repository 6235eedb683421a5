/*
 * Checks that AppLog sends each line to logcat under the tag AppLog and to filesDir/ytvplayer.log,
 * that the uncaught-exception handler it installs writes an UNCAUGHT line, and that the file rolls
 * over past 2 MiB. File contents are polled with waitFor because writes land after the call
 * returns.
 */
package dev.google.ytvclib.app

import dev.google.ytvplayer.TestEnv.waitFor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppLogTest {
    @Test fun linesReachLogcatAndTheFileNamedAtStart() {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "ytvplayer.log")
        assertEquals(file.absolutePath, AppLog.getLogFilePath())
        AppLog.w("marker-1")
        waitFor { file.readText().contains("W [") && file.readText().contains("marker-1") }
        assertTrue(ShadowLog.getLogsForTag("AppLog").any { it.msg.contains("marker-1") })

        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        waitFor { file.readText().contains("UNCAUGHT") && file.readText().contains("boom") }
    }

    @Test fun fileRollsToBackupPastTwoMiB() {
        val file = File(AppLog.getLogFilePath()!!)
        waitFor { file.exists() }
        // The 2 MiB of filler pushes the file past its limit, so the next line moves the whole
        // file to ".1", which is why the backup exceeds 2 MiB, and starts a new file without
        // filler.
        file.appendText("x".repeat(2 * 1024 * 1024))
        AppLog.i("after-roll")
        val backup = File(file.parentFile, "${file.name}.1")
        waitFor { backup.exists() && file.exists() && file.readText().contains("after-roll") }
        assertTrue(backup.length() > 2 * 1024 * 1024)
        assertFalse(file.readText().contains("xxxx"))
    }
}
