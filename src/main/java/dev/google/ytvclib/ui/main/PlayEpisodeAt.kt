/*
 * Fetches one episode's streams by id and starts the first of them inside PlayerActivity, keeping
 * its stream list and episode buttons in step.
 */
package dev.google.ytvclib.ui.main

import dev.google.ytvclib.app.AppLog
import dev.google.ytvclib.data.network.NetworkModule

internal suspend fun PlayerActivity.playEpisodeAt(streamId: Long) {
    // Any exception from the request becomes null, so a failure is handled like an empty reply.
    val response = runCatching { NetworkModule.streamApi.getStream(streamId.toString()) }.getOrNull()
    val episodeStreams = response?.data.orEmpty()
    // On empty, the current streams stay as they were.
    if (episodeStreams.isEmpty()) {
        AppLog.w("PlayerActivity episode $streamId empty")
        updateEpisodeButtons()
        return
    }
    streams = episodeStreams
    wireStreamsList(episodeStreams)
    updateEpisodeButtons()
    // Сбрасываем отложенное восстановление позиции перед запуском нового эпизода.
    pendingResumeStart = 0L
    pendingResumeActive = false
    playStreamOrRoute(episodeStreams.first())
}
