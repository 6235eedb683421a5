package dev.google.ytvclib.data.network

import android.content.Context
import com.google.gson.JsonParser
import dev.google.ytvclib.app.AppLog
import dev.google.ytvclib.utils.C
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkModule {

    // Default base URL for both the config and the stream API; the system property "ytv.api_url"
    // points it, the fallback host and tw_key at another server (runs and tests use a local one)
    private val BASE_URL = System.getProperty("ytv.api_url") ?: "https://stream-host.example/api/"

    private val FALLBACK_URL = BASE_URL.toHttpUrl()
    private val FALLBACK_HOST = FALLBACK_URL.host
    private val FALLBACK_PORT = FALLBACK_URL.port
    private val FALLBACK_SCHEME = FALLBACK_URL.scheme

    // Key passed to dec() when no "t" header is present
    private const val CRYPT_KEY = "pk"

    @Volatile private var configApi: ApiService? = null
    @Volatile private var streamService: ApiService? = null
    @Volatile private var streamBaseUrl: String = BASE_URL
    @Volatile internal var appContext: Context? = null

    /** Stores the application context; needed for the HTTP disk cache. */
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    // Disk cache = 10 MB; null when no context is set or the cache can't be created.
    private val httpCache: Cache? by lazy {
        val ctx = appContext ?: return@lazy null
        runCatching { Cache(File(ctx.cacheDir, "http_cache"), 10L * 1024 * 1024) }.getOrNull()
    }

    /** Config source (NO decryption). */
    val api: ApiService get() {
        // The volatile read skips locking once built; the second check inside the lock stops two
        // threads each building a client.
        return configApi ?: synchronized(this) {
            configApi ?: createRetrofit(BASE_URL, decrypt = false).create(ApiService::class.java).also { configApi = it }
        }
    }

    /** Stream source (DECRYPT interceptor enabled). */
    val streamApi: ApiService get() {
        return streamService ?: synchronized(this) {
            streamService ?: createRetrofit(streamBaseUrl, decrypt = true).create(ApiService::class.java).also { streamService = it }
        }
    }

    /**
     * Runtime-changeable stream API host. Ignores values that don't start with
     * http:// or https://; a trailing slash is added if missing.
     *
     * @param baseUrl e.g. "https://stream-host.example/api/"
     */
    fun setStreamApiHost(baseUrl: String?) {
        val clean = baseUrl?.trim()?.takeIf { it.startsWith("http://") || it.startsWith("https://") } ?: return
        val normalized = if (clean.endsWith("/")) clean else "$clean/"
        synchronized(this) {
            if (normalized != streamBaseUrl) {
                streamBaseUrl = normalized
                // Clearing it makes the next streamApi read build against the new URL; instances
                // already handed out keep the old host.
                streamService = null
            }
        }
    }

    private fun createRetrofit(baseUrl: String, decrypt: Boolean): Retrofit {
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .apply {
                addInterceptor(LoggingInterceptor())
                // Logging is added first, so it logs the original URL but the code of whatever the
                // crypt interceptor returns, including a fallback response.
                if (decrypt) addInterceptor(CryptInterceptor())
                httpCache?.let { cache(it) }
            }
            .build()

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    // ── tw_key: token fetched from the fallback host ─────────────────────────
    // Cached in memory for 6 hours.
    private val twKeyCache = ConcurrentHashMap<String, Pair<Long, String>>()
    /**
     * 6 h = 21,600,000 ms.
     */
    private const val TW_KEY_TTL_MS = 6 * 60 * 60 * 1000L

    fun resolveTwKey(streamName: String): String {
        if (streamName.isBlank()) return ""
        val now = System.currentTimeMillis()
        val cached = twKeyCache[streamName]
        // Blank names return "" without a request. Empty tokens are never cached, so every call
        // fetches again until one arrives.
        if (cached != null && (now - cached.first) < TW_KEY_TTL_MS) {
            return cached.second
        }
        val token = fetchTwKey(streamName)
        // Two threads can fetch the same name at once; the later write wins.
        if (token.isNotEmpty()) twKeyCache[streamName] = now to token
        return token
    }

    private fun fetchTwKey(streamName: String): String {
        val url = HttpUrl.Builder()
            .scheme(FALLBACK_SCHEME)
            .host(FALLBACK_HOST)
            .port(FALLBACK_PORT)
            .addPathSegment("api").addPathSegment("tw_key")
            .addQueryParameter("stream_name", streamName)
            .build()
        return runCatching {
            val req = Request.Builder().url(url).build()
            AppLog.i("HTTP -> GET $url (tw_key)")
            // A separate client without the cache or interceptors, so the token text is returned
            // undecrypted. Exceptions and non-2xx answers give "".
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .build()
                .newCall(req).execute().use { r ->
                    AppLog.i("HTTP <- ${r.code} $url")
                    if (r.isSuccessful) r.body?.string().orEmpty() else ""
                }
        }.getOrDefault("")
    }

    private class CryptInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val req = chain.request()
            var res = chain.proceed(req)

            // FALLBACK: if the response is unsuccessful and not already from the fallback host -> retry there
            if (!res.isSuccessful && req.url.host != FALLBACK_HOST) {
                res.close()
                val newUrl = req.url.newBuilder()
                    .scheme(FALLBACK_SCHEME)
                    .host(FALLBACK_HOST)
                    .port(FALLBACK_PORT)
                    .build()
                AppLog.w("Stream API ${res.code} -> falling back to $FALLBACK_HOST")
                res = chain.proceed(req.newBuilder().url(newUrl).build())
            }

            val body = res.body ?: return res
            // string() reads the whole body and consumes it, so a new body must be built from the
            // text.
            val raw = body.string()

            // Use the crypt header if present; else auto-try decrypt if not JSON
            val headerKey = res.header("t")
            val decrypted = decrypt(raw, headerKey)
            AppLog.i("HTTP body len=${raw.length} decryptedLen=${decrypted.length} url=${req.url}")
            return res.newBuilder()
                .body(decrypted.toResponseBody(res.body?.contentType()))
                .build()
        }

        private fun decrypt(body: String, headerKey: String?): String {
            // If header "t" is present -> use it, else auto: if body is not JSON -> try dec(key=pk)
            val keyToUse = headerKey ?: if (!isJson(body)) CRYPT_KEY else null

            return if (keyToUse != null) {
                // If dec() throws, the raw body passes through unchanged.
                runCatching { C.getInstance().dec(body, keyToUse) }.getOrDefault(body)
            } else body
        }

        private fun isJson(s: String): Boolean {
            return try {
                // The parser is lenient and takes a bare word, such as Base64 text, for a JSON
                // string, so only an object or an array counts as JSON.
                JsonParser.parseString(s).let { it.isJsonObject || it.isJsonArray }
            } catch (_: Throwable) {
                false
            }
        }
    }

    private class LoggingInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val req = chain.request()
            AppLog.i("HTTP -> ${req.method} ${req.url}")
            // Rethrowing keeps the failure visible to Retrofit callers after it is logged.
            val res = try {
                chain.proceed(req)
            } catch (t: Throwable) {
                AppLog.e("HTTP !! ${req.method} ${req.url}", t)
                throw t
            }
            AppLog.i("HTTP <- ${res.code} ${res.message} ${req.url}")
            return res
        }
    }
}
