package br.com.torrevia.iptv.feature.player

import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.core.provisioning.StreamUrlFactory
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun startEpisode(
    provisioning: IptvProvisioning,
    playback: PlaybackTarget,
    scope: CoroutineScope,
    seriesItem: State<CatalogItemEntity?>,
    catalog: CatalogRepository,
    playerManager: PlayerManager,
    playerReady: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    titleOnlyVisible: MutableState<Boolean>,
    panel: MutableState<VodOverlayPanel>,
    canShowPlayerControls: Boolean,
    distributedPlayerView: MutableState<PlayerView?>,
    interactionTick: MutableIntState,
    playRequester: FocusRequester,
    ep: SeriesEpisodeEntity,
    showControlsAfterStart: Boolean,
) {
    // With no series loaded the episode switch does nothing; no state is changed.
    val series = seriesItem.value ?: return
    val url = StreamUrlFactory.forEpisode(provisioning, ep)
    // A blank URL aborts the switch before any overlay state is reset.
    if (url.isBlank()) return
    // The preview is cancelled only after the series and URL checks pass, so a switch that returns
    // early leaves the current playback untouched.
    cancelPreviewPipeline(playback, "episode_change")
    Log.i("VodLifecycle", "EPISODE_CHANGE fromS=${playback.seasonNumber}E=${playback.episodeNumber} toS=${ep.seasonNumber}E=${ep.episodeNumber}")
    scope.launch {
        val saved = catalog.progress(ep.key)
        // A completed episode starts again from the beginning.
        val resumeMs = saved?.takeIf { !it.completed }?.positionMs ?: 0L
        Log.i("VodLifecycle", "RESUME episode savedMs=${saved?.positionMs ?: 0L} completed=${saved?.completed == true}")
        // Readiness and every overlay are cleared before playVod, so controls or a panel from the
        // previous episode never show over the new one.
        playerReady.value = false
        controlsVisible.value = false
        titleOnlyVisible.value = false
        panel.value = VodOverlayPanel.NONE
        // resumeMs is 0 for a completed or never-watched episode, so those start from the
        // beginning.
        playerManager.playVod(
            PlaybackTarget(
                key = ep.key,
                title = ep.title,
                url = url,
                type = "episode",
                contentId = ep.id,
                categoryId = series.categoryId,
                poster = series.poster.ifBlank { ep.poster },
                containerExt = ep.containerExt,
                seriesId = series.id,
                seriesTitle = series.title,
                seasonNumber = ep.seasonNumber,
                episodeNumber = ep.episodeNumber,
                isAdult = playback.isAdult,
            ),
            resumeMs,
        )
        if (showControlsAfterStart) {
            showControlsAndFocusPlay(canShowPlayerControls, scope, distributedPlayerView, titleOnlyVisible, controlsVisible, interactionTick, playRequester)
        }
    }
}

/**
 * The public entry always shows controls and focuses Play once the episode has started.
 */
fun playEpisode(
    provisioning: IptvProvisioning,
    playback: PlaybackTarget,
    scope: CoroutineScope,
    seriesItem: State<CatalogItemEntity?>,
    catalog: CatalogRepository,
    playerManager: PlayerManager,
    playerReady: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    titleOnlyVisible: MutableState<Boolean>,
    panel: MutableState<VodOverlayPanel>,
    canShowPlayerControls: Boolean,
    distributedPlayerView: MutableState<PlayerView?>,
    interactionTick: MutableIntState,
    playRequester: FocusRequester,
    ep: SeriesEpisodeEntity,
) = startEpisode(provisioning, playback, scope, seriesItem, catalog, playerManager, playerReady, controlsVisible, titleOnlyVisible, panel, canShowPlayerControls, distributedPlayerView, interactionTick, playRequester, ep, true)

fun playerListenerEffect(
    player: ExoPlayer,
    playRequested: MutableState<Boolean>,
    scope: CoroutineScope,
    isPlaying: MutableState<Boolean>,
    pendingSeekMs: MutableState<Long?>,
    panel: MutableState<VodOverlayPanel>,
    playerFailure: State<String?>,
    canShowPlayerControls: Boolean,
    distributedPlayerView: MutableState<PlayerView?>,
    titleOnlyVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
    playRequester: FocusRequester,
    closingVod: MutableState<Boolean>,
    resumeCaptureJob: MutableState<Job?>,
    catalog: CatalogRepository,
    playback: PlaybackTarget,
    playbackEndedTick: MutableIntState,
    playerReady: MutableState<Boolean>,
    durationMs: MutableLongState,
    positionMs: MutableLongState,
    disposableEffect: DisposableEffectScope,
): DisposableEffectResult {
    val listener = VodFullscreenPlayerListener(
        playRequested = playRequested,
        player = player,
        scope = scope,
        isPlaying = isPlaying,
        pendingSeekMs = pendingSeekMs,
        panel = panel,
        playerFailure = playerFailure,
        canShowPlayerControls = canShowPlayerControls,
        distributedPlayerView = distributedPlayerView,
        titleOnlyVisible = titleOnlyVisible,
        controlsVisible = controlsVisible,
        interactionTick = interactionTick,
        playRequester = playRequester,
        closingVod = closingVod,
        resumeCaptureJob = resumeCaptureJob,
        catalog = catalog,
        playback = playback,
        playbackEndedTick = playbackEndedTick,
        playerReady = playerReady,
        durationMs = durationMs,
        positionMs = positionMs,
    )
    player.addListener(listener)
    // The listener is removed on dispose, so a re-run effect never leaves two listeners attached
    // to the same player.
    return disposableEffect.onDispose { player.removeListener(listener) }
}

/**
 * Logs an OPEN/CLOSE pair for the lifetime of the effect.
 */
fun openEffect(playback: PlaybackTarget, disposableEffect: DisposableEffectScope): DisposableEffectResult {
    Log.i("VodLifecycle", "OPEN type=${playback.type} S=${playback.seasonNumber} E=${playback.episodeNumber}")
    return disposableEffect.onDispose {
        Log.i("VodLifecycle", "CLOSE type=${playback.type} S=${playback.seasonNumber} E=${playback.episodeNumber}")
    }
}

fun onBackHandler(
    panel: MutableState<VodOverlayPanel>,
    canShowPlayerControls: Boolean,
    scope: CoroutineScope,
    distributedPlayerView: MutableState<PlayerView?>,
    titleOnlyVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
    playRequester: FocusRequester,
    playback: PlaybackTarget,
    player: ExoPlayer,
    closingVod: MutableState<Boolean>,
    seekBarFocusLock: MutableState<Boolean>,
    rootSeekDirection: MutableIntState,
    rootSeekHoldStartedAt: MutableLongState,
    rootSeekLastEventAt: MutableLongState,
    rootSeekLastAppliedAt: MutableLongState,
    pendingSeekMs: MutableState<Long?>,
    resumeAfterSeek: MutableState<Boolean>,
    resumeCaptureJob: MutableState<Job?>,
    onClose: () -> Unit,
    catalog: CatalogRepository,
) {
    // Back closes an open panel first and returns focus to Play. Only a second back with no panel
    // open closes the VOD.
    if (panel.value != VodOverlayPanel.NONE) {
        Log.d("VodNav", "BACK action=close_panel panel=${panel.value}")
        panel.value = VodOverlayPanel.NONE
        showControlsAndFocusPlay(canShowPlayerControls, scope, distributedPlayerView, titleOnlyVisible, controlsVisible, interactionTick, playRequester)
    } else {
        Log.d("VodNav", "BACK action=close_vod")
        // The reason tag distinguishes this close from the one triggered by the failure overlay.
        safeCloseVod(playback, player, scope, closingVod, seekBarFocusLock, rootSeekDirection, rootSeekHoldStartedAt, rootSeekLastEventAt, rootSeekLastAppliedAt, pendingSeekMs, resumeAfterSeek, resumeCaptureJob, onClose, catalog, distributedPlayerView, "back_handler")
    }
}

fun restoreControlsOnFocus(
    canShowPlayerControls: Boolean,
    panel: MutableState<VodOverlayPanel>,
    scope: CoroutineScope,
    distributedPlayerView: MutableState<PlayerView?>,
    titleOnlyVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
    playRequester: FocusRequester,
) {
    // Controls are restored only when no panel is open, so regaining focus does not pull focus
    // away from a panel.
    if (canShowPlayerControls && panel.value == VodOverlayPanel.NONE) {
        showControlsAndFocusPlay(canShowPlayerControls, scope, distributedPlayerView, titleOnlyVisible, controlsVisible, interactionTick, playRequester)
    }
}

fun onPlayerViewCreated(distributedPlayerView: MutableState<PlayerView?>, view: PlayerView) {
    // Kept so that later calls which show controls can reach the view.
    distributedPlayerView.value = view
}

// Returns true when the key press was consumed.
fun onKeyEvent(
    canShowPlayerControls: Boolean,
    player: ExoPlayer,
    controlsVisible: MutableState<Boolean>,
    pendingSeekMs: MutableState<Long?>,
    durationMs: MutableLongState,
    resumeAfterSeek: MutableState<Boolean>,
    positionMs: MutableLongState,
    titleOnlyVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
    scope: CoroutineScope,
    distributedPlayerView: MutableState<PlayerView?>,
    seekRequester: FocusRequester,
    playRequester: FocusRequester,
    keyCode: Int,
) = if (!canShowPlayerControls) false else when (keyCode) {
    // When player controls are disabled, no key is consumed.
    android.view.KeyEvent.KEYCODE_DPAD_CENTER,
    android.view.KeyEvent.KEYCODE_ENTER,
    android.view.KeyEvent.KEYCODE_NUMPAD_ENTER,
    android.view.KeyEvent.KEYCODE_DPAD_UP,
    android.view.KeyEvent.KEYCODE_DPAD_DOWN,
    -> {
        // With controls hidden, these keys only reveal the controls and are consumed. With
        // controls shown, returning false lets the focused control handle the key.
        if (!controlsVisible.value) {
            showControlsAndFocusPlay(
                canShowPlayerControls,
                scope,
                distributedPlayerView,
                titleOnlyVisible,
                controlsVisible,
                interactionTick,
                playRequester,
            )
            true
        } else {
            false
        }
    }
    android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
    android.view.KeyEvent.KEYCODE_MEDIA_PLAY,
    android.view.KeyEvent.KEYCODE_MEDIA_PAUSE,
    -> {
        // Toggles on playWhenReady rather than on actual playback, so a player that is buffering
        // with play requested gets paused, not played again.
        if (player.playWhenReady) player.pause() else player.play()
        showControlsAndFocusPlay(canShowPlayerControls, scope, distributedPlayerView, titleOnlyVisible, controlsVisible, interactionTick, playRequester)
        // Play/pause keys are always consumed and always bring the controls back.
        true
    }
    android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
        // With controls hidden, LEFT previews a seek 5000 ms back and moves focus to the seek bar.
        // With controls shown, the key passes through for normal focus movement.
        if (!controlsVisible.value) {
            previewSeekBy(player, pendingSeekMs, durationMs, resumeAfterSeek, positionMs, titleOnlyVisible, controlsVisible, interactionTick, -5000L)
            showControlsAndFocusSeek(canShowPlayerControls, scope, distributedPlayerView, titleOnlyVisible, controlsVisible, interactionTick, seekRequester)
            true
        } else {
            false
        }
    }
    android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
        // Mirrors LEFT: previews a seek 5000 ms forward when the controls are hidden.
        if (!controlsVisible.value) {
            previewSeekBy(player, pendingSeekMs, durationMs, resumeAfterSeek, positionMs, titleOnlyVisible, controlsVisible, interactionTick, 5000L)
            showControlsAndFocusSeek(canShowPlayerControls, scope, distributedPlayerView, titleOnlyVisible, controlsVisible, interactionTick, seekRequester)
            true
        } else {
            false
        }
    }
    else -> false
}

fun onRetry(playerManager: PlayerManager) {
    playerManager.retryCurrent()
}

fun onFailureClose(
    playback: PlaybackTarget,
    player: ExoPlayer,
    scope: CoroutineScope,
    closingVod: MutableState<Boolean>,
    seekBarFocusLock: MutableState<Boolean>,
    rootSeekDirection: MutableIntState,
    rootSeekHoldStartedAt: MutableLongState,
    rootSeekLastEventAt: MutableLongState,
    rootSeekLastAppliedAt: MutableLongState,
    pendingSeekMs: MutableState<Long?>,
    resumeAfterSeek: MutableState<Boolean>,
    resumeCaptureJob: MutableState<Job?>,
    onClose: () -> Unit,
    catalog: CatalogRepository,
    distributedPlayerView: MutableState<PlayerView?>,
) {
    // Uses the same close path as back, tagged "failure_overlay".
    safeCloseVod(playback, player, scope, closingVod, seekBarFocusLock, rootSeekDirection, rootSeekHoldStartedAt, rootSeekLastEventAt, rootSeekLastAppliedAt, pendingSeekMs, resumeAfterSeek, resumeCaptureJob, onClose, catalog, distributedPlayerView, "failure_overlay")
}
