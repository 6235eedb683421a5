package dev.google.ytvclib.data.network

import dev.google.ytvclib.utils.C
import dev.google.ytvplayer.ServerTest
import dev.google.ytvplayer.TestEnv.base
import dev.google.ytvplayer.TestEnv.calls
import dev.google.ytvplayer.TestEnv.config
import dev.google.ytvplayer.TestEnv.server
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class NetworkModuleTest : ServerTest() {
    private val streams = """{"data":[{"name":"A","url":"http://h/a.m3u8"}]}"""

    @After fun backToStandIn() = NetworkModule.setStreamApiHost(base)

    private fun names(id: String = "1") = runBlocking { NetworkModule.streamApi.getStream(id) }.data!!.map { it.name }

    @Test fun configIsPlainAndStreamsAreDecryptedWithHeaderKey() {
        server.config = config(""""nav":{"email":"a@b.c"}""")
        assertEquals("a@b.c", runBlocking { NetworkModule.api.getConfig() }.data.nav!!.email)
        server.content["stream/1"] = streams
        assertEquals(listOf("A"), names())
    }

    @Test fun bodyWithoutHeaderIsDecryptedWithPkUnlessItIsJson() {
        val other = MockWebServer()
        // The three queued answers are served in order: a pk-encrypted body without a header is
        // decrypted, plain JSON passes through, and a pk-encrypted body under "t: k1" fails to
        // decrypt with k1.
        other.enqueue(MockResponse().setBody(C.getInstance().enc(streams, "pk")))
        other.enqueue(MockResponse().setBody(streams))
        other.enqueue(MockResponse().setHeader("t", "k1").setBody(C.getInstance().enc(streams, "pk")))
        NetworkModule.setStreamApiHost(other.url("/api").toString())
        assertEquals(listOf("A"), names())
        assertEquals(listOf("A"), names())
        // the header's key wins: decrypting with it fails, so the body passes through and does not parse
        try { names(); fail() } catch (e: Exception) { assertTrue(e !is HttpException) }
        // other.url("/api") has no trailing slash, and the recorded path /api/stream/1 shows that
        // one was added, so the "api" segment survived Retrofit's resolution.
        assertEquals("/api/stream/1", other.takeRequest().path)
        other.shutdown()
    }

    @Test fun failedAnswerIsRetriedOnceOnTheFallbackHost() {
        server.content["stream/2"] = streams
        server.downHost = "localhost"
        NetworkModule.setStreamApiHost(base.replace("127.0.0.1", "localhost"))
        assertEquals(listOf("A"), names("2"))
        assertEquals(listOf("localhost/api/stream/2", "127.0.0.1/api/stream/2"), calls())

        server.requests.clear()
        server.downHost = "127.0.0.1"
        NetworkModule.setStreamApiHost(base)
        try { names("2"); fail() } catch (e: HttpException) { assertEquals(503, e.code()) }
        assertEquals(listOf("127.0.0.1/api/stream/2"), calls())
    }

    @Test fun streamHostTakesOnlyHttpUrlsAndAddsTheSlash() {
        server.content["stream/3"] = streams
        NetworkModule.setStreamApiHost("ftp://elsewhere/api/")
        NetworkModule.setStreamApiHost(base.replace("127.0.0.1", "localhost").removeSuffix("/"))
        assertEquals(listOf("A"), names("3"))
        assertEquals(listOf("localhost/api/stream/3"), calls())
    }

    @Test fun twKeyIsFetchedThenCachedAndEmptyOnBlankOrFailure() {
        // A blank channel returns "" without a request, and a failed fetch returns "" without
        // being cached, since the same channel gets a token once the server is back.
        val token = NetworkModule.resolveTwKey("chan")
        assertTrue(token.startsWith("tw-chan-"))
        assertEquals(token, NetworkModule.resolveTwKey("chan"))
        assertEquals("", NetworkModule.resolveTwKey(" "))
        assertEquals(listOf("127.0.0.1/api/tw_key"), calls())

        server.downHost = "127.0.0.1"
        assertEquals("", NetworkModule.resolveTwKey("down"))
        server.downHost = null
        assertNotEquals("", NetworkModule.resolveTwKey("down"))
    }
}
