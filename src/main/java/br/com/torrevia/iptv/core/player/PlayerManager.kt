package br.com.torrevia.iptv.core.player

import android.content.Context
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import br.com.torrevia.iptv.core.database.ProgressDao
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.telemetry.Telemetry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Plays live channels, movies and episodes through the one ExoPlayer of an account scope, tells
 * what is playing and how the player is doing, and keeps the watch progress of movies and
 * episodes. AppContainer builds one per account scope and releases it when the scope changes.
 * Every member is called on the main thread, the player's looper.
 */
class PlayerManager(context: Context, private val progressDao: ProgressDao) {
    /** The player views attach to. HLS streams play through media3-exoplayer-hls. */
    val player: ExoPlayer = ExoPlayer.Builder(context.applicationContext).build()

    private val currentState = MutableStateFlow<PlaybackTarget?>(null)
    private val bufferingState = MutableStateFlow(false)
    private val failureState = MutableStateFlow<String?>(null)
    private val recoveringState = MutableStateFlow(false)
    private val recoveryMessageState = MutableStateFlow("")

    /** The target being played; null once stopped or before anything plays. */
    val current: StateFlow<PlaybackTarget?> = currentState.asStateFlow()

    /** True while the player waits for data, including the pause before a recovery attempt. */
    val buffering: StateFlow<Boolean> = bufferingState.asStateFlow()

    /** A message for the user once playback failed for good; null while it's fine. */
    val failure: StateFlow<String?> = failureState.asStateFlow()

    /** True while a stream that broke off is being reopened on its own. */
    val recovering: StateFlow<Boolean> = recoveringState.asStateFlow()

    /** What the buffering overlay says while recovering; blank otherwise. */
    val recoveryMessage: StateFlow<String> = recoveryMessageState.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Progress is written one row at a time, off the main thread, and a write started before
    // release still finishes after it.
    private val writes = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    private var checkpointJob: Job? = null
    private var recoveryJob: Job? = null
    private var recoveryAttempts = 0

    init {
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) {
                    endRecovery()
                    failureState.value = null
                }
                bufferingState.value = playbackState == Player.STATE_BUFFERING || recoveringState.value
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                checkpointJob?.cancel()
                if (isPlaying) {
                    checkpointJob = scope.launch {
                        while (true) {
                            delay(CHECKPOINT_INTERVAL_MS)
                            saveProgress()
                        }
                    }
                } else if (player.playbackState != Player.STATE_BUFFERING) {
                    // Paused, ended or failed: the position where it stopped is kept.
                    saveProgress()
                }
            }

            override fun onPlayerError(error: PlaybackException) = onError(error)
        })
    }

    /** Plays a live channel from its live edge. */
    fun playLive(target: PlaybackTarget) = start(target, C.TIME_UNSET)

    /** Plays a movie or an episode from [startPositionMs]. */
    fun playVod(target: PlaybackTarget, startPositionMs: Long) = start(target, startPositionMs.coerceAtLeast(0L))

    /** Opens the current target again after a failure, where it stood (a live one at its edge). */
    fun retry() {
        val target = currentState.value ?: return
        endRecovery()
        failureState.value = null
        reopen(target)
        player.playWhenReady = true
    }

    /** Stops playback and keeps its progress; the player stays usable. */
    fun stop() {
        saveProgress()
        checkpointJob?.cancel()
        endRecovery()
        // Cleared first, so the pause the stop causes writes no second checkpoint.
        currentState.value = null
        player.stop()
        bufferingState.value = false
        failureState.value = null
    }

    /** Stops, keeps the progress and frees the player for good. */
    fun release() {
        stop()
        scope.cancel()
        player.release()
    }

    private fun start(target: PlaybackTarget, startPositionMs: Long) {
        // The outgoing target keeps where it stood before the player moves on.
        saveProgress()
        endRecovery()
        failureState.value = null
        currentState.value = target
        player.setMediaItem(MediaItem.fromUri(target.url), startPositionMs)
        player.prepare()
        player.playWhenReady = true
    }

    private fun reopen(target: PlaybackTarget) {
        if (target.type == LIVE) player.seekToDefaultPosition()
        player.prepare()
    }

    private fun onError(error: PlaybackException) {
        val target = currentState.value ?: return
        Telemetry.record(
            "player_error",
            contentType = target.type,
            contentKey = target.key,
            contentTitle = target.title,
            positionMs = player.currentPosition,
            httpStatus = (error.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode,
            errorCode = error.errorCodeName,
        )
        // A live stream that fell behind its window goes back to the edge at once.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            reopen(target)
            return
        }
        if (error.errorCode in RECOVERABLE_ERRORS && recoveryAttempts < MAX_RECOVERY_ATTEMPTS) {
            recoveryAttempts++
            recoveringState.value = true
            recoveryMessageState.value = "Reconectando... (tentativa $recoveryAttempts de $MAX_RECOVERY_ATTEMPTS)"
            bufferingState.value = true
            // Each attempt waits longer: 2 s, 4 s, 6 s.
            recoveryJob = scope.launch {
                delay(RECOVERY_DELAY_MS * recoveryAttempts)
                reopen(target)
            }
            return
        }
        endRecovery()
        bufferingState.value = false
        failureState.value = failureMessage(error)
    }

    private fun endRecovery() {
        recoveryJob?.cancel()
        recoveryJob = null
        recoveryAttempts = 0
        recoveringState.value = false
        recoveryMessageState.value = ""
    }

    // Writes the current movie or episode's position through ProgressCheckpoint; live channels
    // keep no progress.
    private fun saveProgress() {
        val target = currentState.value ?: return
        if (target.type == LIVE) return
        val duration = player.duration.takeIf { it != C.TIME_UNSET }?.coerceAtLeast(0L) ?: 0L
        val row = WatchProgressEntity(
            contentKey = target.key,
            contentType = target.type,
            title = target.title,
            poster = target.poster,
            positionMs = player.currentPosition.coerceAtLeast(0L),
            durationMs = duration,
            updatedAt = System.currentTimeMillis(),
            contentId = target.contentId,
            categoryId = target.categoryId,
            containerExt = target.containerExt,
            seriesId = target.seriesId,
            seriesTitle = target.seriesTitle,
            seasonNumber = target.seasonNumber.toString(),
            episodeNumber = target.episodeNumber.toString(),
            isAdult = target.isAdult,
        )
        writes.launch {
            try {
                progressDao.upsert(ProgressCheckpoint.merge(row, progressDao.find(row.contentKey)))
            } catch (e: Exception) {
                // The account's database may already be closed after a scope change.
                Log.w(TAG, "progress not saved for ${row.contentKey}", e)
            }
        }
    }

    private fun failureMessage(error: PlaybackException): String {
        val status = (error.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode
        return when {
            status != null -> "O servidor de vídeo recusou o conteúdo (HTTP $status)."
            error.errorCode in RECOVERABLE_ERRORS -> "Sem conexão com o servidor de vídeo."
            else -> "Não foi possível reproduzir este conteúdo."
        }
    }

    private companion object {
        const val TAG = "PlayerManager"
        const val LIVE = "live"
        const val CHECKPOINT_INTERVAL_MS = 15_000L
        const val MAX_RECOVERY_ATTEMPTS = 3
        const val RECOVERY_DELAY_MS = 2_000L
        val RECOVERABLE_ERRORS = setOf(
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
        )
    }
}
