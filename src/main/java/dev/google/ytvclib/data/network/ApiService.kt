package dev.google.ytvclib.data.network

import retrofit2.http.GET
import retrofit2.http.Path

/**
 * One interface for both bases: NetworkModule.api reads config, NetworkModule.streamApi the stream
 * lists (decrypted by its interceptor).
 */
interface ApiService {
    @GET("config")
    suspend fun getConfig(): ConfigResponse

    @GET("channel/{id}")
    suspend fun getChannel(@Path("id") id: String): StreamsResponse

    @GET("event/{id}")
    suspend fun getEvent(@Path("id") id: String): StreamsResponse

    @GET("stream/{id}")
    suspend fun getStream(@Path("id") id: String): StreamsResponse
}
