// Stand-in for the app's config/content API server, which can't be had here. It runs on 127.0.0.1
// (OkHttp's MockWebServer does the HTTP part) and answers, under /api/:
//   config                 -> {"data": <the config it holds>}
//   channel|event|stream/N -> the StreamsResponse JSON it holds for that path, encrypted with the
//                             app's C under a fresh key that it names in response header "t"
//   tw_key?stream_name=N   -> a new token for that name
// and 404 for anything it does not hold; requests to a host marked down get 503 with an error body.
package dev.google.apistub

import dev.google.ytvclib.utils.C
import java.io.File
import java.net.InetAddress
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** Listens on [port]: by default the one in "ytv.api_url", the base URL the app is pointed at. */
class ApiServer(port: Int = System.getProperty("ytv.api_url")!!.toHttpUrl().port) {

    /** The config payload (JSON), or null to answer 404. */
    @Volatile var config: String? = null
    /** StreamsResponse JSON by path, e.g. "stream/5". */
    val content = ConcurrentHashMap<String, String>()
    /** A host name ("localhost" or "127.0.0.1") that answers 503, to try the app's fallback. */
    @Volatile var downHost: String? = null
    /** Every request as host and path ("127.0.0.1/api/config"), in order. */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        start(InetAddress.getByName("127.0.0.1"), port)
    }

    /** Reads config.json and <kind>/<id>.json (kind: channel, event, stream) from a folder. */
    fun load(dir: File) {
        File(dir, "config.json").takeIf { it.isFile }?.let { config = it.readText() }
        for (kind in listOf("channel", "event", "stream")) {
            File(dir, kind).listFiles { f -> f.name.endsWith(".json") }?.forEach {
                content["$kind/${it.name.removeSuffix(".json")}"] = it.readText()
            }
        }
    }

    fun reset() {
        config = null
        content.clear()
        downHost = null
        requests.clear()
    }

    fun shutdown() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val host = request.getHeader("Host")?.substringBefore(':')
        requests += "$host${url.encodedPath}"
        if (host == downHost) return MockResponse().setResponseCode(503).setBody("down")
        val path = url.encodedPath.removePrefix("/api/")
        return when {
            path == "config" -> config?.let {
                MockResponse().setHeader("Content-Type", "application/json").setBody("{\"data\":$it}")
            } ?: notFound()
            path == "tw_key" -> {
                val name = url.queryParameter("stream_name")
                if (name.isNullOrBlank()) notFound() else MockResponse().setBody("tw-$name-${UUID.randomUUID()}")
            }
            else -> content[path]?.let { encrypted(it) } ?: notFound()
        }
    }

    private fun encrypted(body: String): MockResponse {
        val key = UUID.randomUUID().toString()
        return MockResponse().setHeader("t", key).setBody(C.getInstance().enc(body, key))
    }

    private fun notFound() = MockResponse().setResponseCode(404)
}
