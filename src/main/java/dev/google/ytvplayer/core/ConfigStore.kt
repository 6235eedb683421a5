/*
 * Keeps one API Config in private SharedPreferences as JSON run through C.enc, plus the time it
 * was saved, and reads it back for app startup and the premium check. init must run before any
 * other call, because prefs is lateinit.
 */
package dev.google.ytvplayer.core

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import dev.google.ytvclib.data.network.Config
import dev.google.ytvclib.utils.C

object ConfigStore {

    private const val PREF_NAME = "app"
    private const val KEY_CONFIG = "config"
    private const val KEY_FETCHED_TIME = "fetched_time"
    private const val CRYPT_KEY = "pk"

    private val gson = Gson()
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun saveConfig(config: Config) {
        val json = gson.toJson(config)
        // If enc throws, the plain JSON is stored instead; getConfig's fallback to the raw text
        // still parses it.
        val encrypted = runCatching { C.getInstance().enc(json, CRYPT_KEY) }.getOrDefault(json)
        prefs.edit()
            .putString(KEY_CONFIG, encrypted)
            .putLong(KEY_FETCHED_TIME, System.currentTimeMillis())
            .apply()
    }

    fun getConfig(): Config? {
        val raw = prefs.getString(KEY_CONFIG, null) ?: return null
        val decrypted = runCatching { C.getInstance().dec(raw, CRYPT_KEY) }.getOrDefault(raw)
        // Text that does not parse gives null, the same as having no saved config.
        return runCatching { gson.fromJson(decrypted, Config::class.java) }.getOrNull()
    }

    fun isPremium(): Boolean {
        val p = getConfig()?.premium ?: return false
        // expireAt is compared in seconds: with now at 1000500 ms the right side is 1000, so
        // expireAt 1001 is premium and 1000 is not.
        return p.expireAt > System.currentTimeMillis() / 1000
    }
}
