package dev.google.ytvplayer

import com.google.gson.Gson
import dev.google.apistub.ApiServer
import dev.google.apistub.runUntil
import dev.google.ytvclib.data.network.Config
import dev.google.ytvplayer.core.ConfigStore
import org.junit.After
import org.junit.Before

/** The API stand-in on the port that the build hands the app in "ytv.api_url"; one per test JVM. */
object TestEnv {
    val base: String = System.getProperty("ytv.api_url")!!
    val server: ApiServer by lazy { ApiServer() }

    /** Config JSON with the given sections; content_api always points at the stand-in. */
    fun config(vararg sections: String) =
        (listOf("\"content_api\":\"$base\"") + sections).joinToString(",", "{", "}")

    /** Saves config JSON as the app's cached config. */
    fun saveConfig(json: String) = ConfigStore.saveConfig(Gson().fromJson(json, Config::class.java))

    /** The requests other than config, which each app start's background refresh makes too. */
    fun calls() = server.requests.filterNot { it.endsWith("/config") }

    /** Runs the main looper until [done] holds; fails after 10 s. */
    fun waitFor(done: () -> Boolean) = check(runUntil(10_000, done)) { "timed out" }
}

/** Starts each test with an empty stand-in, and leaves it empty for the next app start. */
abstract class ServerTest {
    @Before fun emptyServer() = TestEnv.server.reset()
    @After fun emptyServerAfter() = TestEnv.server.reset()
}
