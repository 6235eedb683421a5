/*
 * Formats each log call into a timestamped line, prints it to logcat and, once init has set a file
 * in the app's files directory, queues it for a single daemon writer thread to append. Before each
 * append the writer moves the file to one .1 backup if it has grown past 2 MiB. Lines logged
 * before init go only to logcat. init also installs a process-wide crash handler that logs the
 * exception and then passes it on to the handler that was present when the object loaded.
 */
package dev.google.ytvclib.app

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Logs to logcat and, when a log file is set, appends each line to it on a
 * background writer thread.
 *
 * When the file grows past MAX_FILE_BYTES it is moved to a single backup:
 *   <file>.1
 */
object AppLog {

    private const val TAG = "AppLog"
    /**
     * 2 MiB is 2,097,152 bytes, and rotation starts only when the file is strictly larger than
     * that.
     */
    private const val MAX_FILE_BYTES = 2L * 1024 * 1024

    /**
     * SimpleDateFormat is not thread-safe, so every format call is made while holding lock.
     */
    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private val lock = Any()
    /**
     * One thread keeps file lines in the order they were queued, and as a daemon it never keeps
     * the process alive.
     */
    private val writer = Executors.newSingleThreadExecutor { r -> Thread(r, "AppLogWriter").apply { isDaemon = true } }

    @Volatile private var logFile: File? = null
    /**
     * Captured once when the object is first loaded, before init replaces the default handler, so
     * the chain is kept.
     */
    private val previousHook = Thread.getDefaultUncaughtExceptionHandler()

    fun init(context: Context, logName: String) {
        logFile = File(context.filesDir, logName)
        i("=== App started === pkg=${context.packageName} sdk=${Build.VERSION.SDK_INT} model=${Build.MODEL} ver=${appVersion(context)}")

        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            e("UNCAUGHT exception on thread=${t.name}", e)
            previousHook?.uncaughtException(t, e)
        }
    }

    fun getLogFilePath(): String? = logFile?.absolutePath

    fun i(msg: String) = enqueue('I', msg, null)

    fun w(msg: String) = enqueue('W', msg, null)

    fun e(msg: String, t: Throwable? = null) = enqueue('E', msg, t)

    private fun enqueue(level: Char, msg: String, t: Throwable?) {
        val ts = synchronized(lock) { stamp.format(Date()) }
        val thread = Thread.currentThread().name
        val sb = StringBuilder().append(ts).append(' ').append(level).append(" [").append(thread).append("] ").append(msg).append('\n')
        if (t != null) {
            sb.append(t.toString()).append('\n')
            t.stackTrace?.forEach { sb.append("    at ").append(it).append('\n') }
        }
        // trim drops the trailing newline for logcat, while the file copy keeps it.
        Log.d(TAG, sb.toString().trim())
        append(sb.toString())
    }

    private fun append(line: String) {
        val f = logFile ?: return
        runCatching {
            // runCatching swallows an executor rejection, so a logging call never throws to its
            // caller.
            writer.execute { writeToFile(f, line) }
        }
    }

    private fun writeToFile(f: File, line: String) {
        // Holding lock across rotation and write keeps the size check and the append together.
        synchronized(lock) {
            runCatching {
                rotateIfNeeded(f)
                FileWriter(f, true).use { it.write(line) }
            }
        }
    }

    private fun rotateIfNeeded(f: File) {
        runCatching {
            // A 2,097,153-byte file is moved and a 2,097,152-byte one is not, and because
            // runCatching is inline, return leaves rotateIfNeeded.
            if (!f.exists() || f.length() <= MAX_FILE_BYTES) return
            val backup = File(f.parentFile, "${f.name}.1")
            // Only one backup is kept, so any older .1 is deleted before the rename.
            if (backup.exists()) backup.delete()
            f.renameTo(backup)
        }
    }

    private fun appVersion(context: Context): String = runCatching {
        // A null versionName and a failed lookup both give "?".
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
    }.getOrDefault("?")
}
