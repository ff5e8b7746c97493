package br.com.torrevia.iptv.feature.player

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import androidx.media3.exoplayer.ExoPlayer
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Click and focus handlers for the player overlay, plus the sizing helpers it uses.

private fun dpScaled(scale: Float, value: Float): Dp = Dp(value * scale)

// Scales a size, but never lets it drop below 76% of the unscaled value.
private fun scaledAtLeast(scale: Float, value: Int): Int =
    (value * scale).toInt().coerceAtLeast((value * 0.76f).toInt())

private fun onBackButtonClick(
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
    distributedPlayerView: MutableState<android.view.View?>,
) {
    // "back_button" is the close reason passed along. Any other close path should pass its own
    // tag.
    safeCloseVod(
        playback,
        player,
        scope,
        closingVod,
        seekBarFocusLock,
        rootSeekDirection,
        rootSeekHoldStartedAt,
        rootSeekLastEventAt,
        rootSeekLastAppliedAt,
        pendingSeekMs,
        resumeAfterSeek,
        resumeCaptureJob,
        onClose,
        catalog,
        distributedPlayerView,
        "back_button",
    )
}

private fun onSettingsClick(
    overlayPanel: MutableState<VodOverlayPanel>,
    titleOnlyVisible: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
) {
    // The panel is set before interact, so the overlay becomes visible already showing settings.
    overlayPanel.value = VodOverlayPanel.SETTINGS
    interact(titleOnlyVisible, overlayVisible, interactionTick)
}

private fun onPreviousEpisodeClick(
    previousEpisode: SeriesEpisodeEntity?,
    provisioning: IptvProvisioning,
    playback: PlaybackTarget,
    scope: CoroutineScope,
    seriesItem: State<Any?>,
    catalog: CatalogRepository,
    playerManager: PlayerManager,
    playerReady: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    titleOnlyVisible: MutableState<Boolean>,
    overlayPanel: MutableState<VodOverlayPanel>,
    canShowPlayerControls: Boolean,
    distributedPlayerView: MutableState<android.view.View?>,
    interactionTick: MutableIntState,
    playRequester: FocusRequester,
) {
    // With no previous episode the click does nothing: no panel change, and interact is not
    // called.
    previousEpisode?.let {
        playEpisode(provisioning, playback, scope, seriesItem, catalog, playerManager, playerReady, overlayVisible, titleOnlyVisible, overlayPanel, canShowPlayerControls, distributedPlayerView, interactionTick, playRequester, it)
    }
}

private fun onPlayPauseClick(
    player: ExoPlayer,
    titleOnlyVisible: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
) {
    val before = player.isPlaying
    Log.d("VodNav", "PLAY_PAUSE before=$before")
    // Toggle on playWhenReady, not isPlaying. While buffering, isPlaying is false but playback is
    // still requested, so checking isPlaying would call play() again instead of pausing. The log
    // line records isPlaying only for tracing.
    if (player.playWhenReady) player.pause() else player.play()
    interact(titleOnlyVisible, overlayVisible, interactionTick)
}

private fun onSeekBackClick(
    player: ExoPlayer,
    pendingSeekMs: MutableState<Long?>,
    durationMs: MutableLongState,
    resumeAfterSeek: MutableState<Boolean>,
    positionMs: MutableLongState,
    titleOnlyVisible: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
    canShowPlayerControls: Boolean,
    scope: CoroutineScope,
    distributedPlayerView: MutableState<android.view.View?>,
    seekRequester: FocusRequester,
): Boolean {
    // Moves the previewed position back 5 seconds and does not commit it.
    previewSeekBy(player, pendingSeekMs, durationMs, resumeAfterSeek, positionMs, titleOnlyVisible, overlayVisible, interactionTick, -5_000L)
    // Shows the controls and moves focus to the seek bar so repeated presses keep adjusting from
    // there.
    showControlsAndFocusSeek(canShowPlayerControls, scope, distributedPlayerView, titleOnlyVisible, overlayVisible, interactionTick, seekRequester)
    // Always reports the event as handled, even when the preview had nothing to move.
    return true
}

private fun onSeekForwardClick(
    player: ExoPlayer,
    pendingSeekMs: MutableState<Long?>,
    durationMs: MutableLongState,
    resumeAfterSeek: MutableState<Boolean>,
    positionMs: MutableLongState,
    titleOnlyVisible: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
    canShowPlayerControls: Boolean,
    scope: CoroutineScope,
    distributedPlayerView: MutableState<android.view.View?>,
    seekRequester: FocusRequester,
): Boolean {
    // Same as seeking back but forward 5 seconds. Where the preview stops near the end is left to
    // previewSeekBy.
    previewSeekBy(player, pendingSeekMs, durationMs, resumeAfterSeek, positionMs, titleOnlyVisible, overlayVisible, interactionTick, +5_000L)
    showControlsAndFocusSeek(canShowPlayerControls, scope, distributedPlayerView, titleOnlyVisible, overlayVisible, interactionTick, seekRequester)
    return true
}

private fun onNextEpisodeClick(
    nextEpisode: SeriesEpisodeEntity?,
    provisioning: IptvProvisioning,
    playback: PlaybackTarget,
    scope: CoroutineScope,
    seriesItem: State<Any?>,
    catalog: CatalogRepository,
    playerManager: PlayerManager,
    playerReady: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    titleOnlyVisible: MutableState<Boolean>,
    overlayPanel: MutableState<VodOverlayPanel>,
    canShowPlayerControls: Boolean,
    distributedPlayerView: MutableState<android.view.View?>,
    interactionTick: MutableIntState,
    playRequester: FocusRequester,
) {
    // With no next episode the click does nothing: no panel change, and interact is not called.
    nextEpisode?.let {
        playEpisode(provisioning, playback, scope, seriesItem, catalog, playerManager, playerReady, overlayVisible, titleOnlyVisible, overlayPanel, canShowPlayerControls, distributedPlayerView, interactionTick, playRequester, it)
    }
}

private fun onSeekBarFocused(
    seekBarFocusLock: MutableState<Boolean>,
    rootSeekDirection: MutableIntState,
    rootSeekHoldStartedAt: MutableLongState,
    rootSeekLastEventAt: MutableLongState,
    rootSeekLastAppliedAt: MutableLongState,
) {
    // Setting the lock marks the seek bar as the owner of seek input. Clearing the root hold state
    // stops a hold that began before the bar took focus from repeating.
    seekBarFocusLock.value = true
    resetRootSeekHold(rootSeekDirection, rootSeekHoldStartedAt, rootSeekLastEventAt, rootSeekLastAppliedAt)
    Log.d("VodSeekFocus", "FOCUS_LOCK=1")
}

private fun onSeekBarFractionChange(
    durationMs: MutableLongState,
    player: ExoPlayer,
    pendingSeekMs: MutableState<Long?>,
    resumeAfterSeek: MutableState<Boolean>,
    positionMs: MutableLongState,
    titleOnlyVisible: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
    fraction: Float,
) {
    // A negative duration is treated as 0, so every fraction then maps to position 0.
    val total = durationMs.longValue.coerceAtLeast(0L)
    // The fraction is clamped to 0..1 first, so the target never passes the duration. Example:
    // 3,600,000 ms at fraction 0.25 gives 900,000 ms.
    val target = (total * fraction.coerceIn(0f, 1f)).toLong()
    previewSeekTo(player, pendingSeekMs, durationMs, resumeAfterSeek, positionMs, titleOnlyVisible, overlayVisible, interactionTick, target)
    // Unlike the 5-second buttons, which only preview a position, a bar change is committed right
    // away. Each change reported by the bar is a real seek.
    commitPendingSeek(player, pendingSeekMs, durationMs, positionMs, resumeAfterSeek)
    interact(titleOnlyVisible, overlayVisible, interactionTick)
}

private fun onEpisodesClick(
    overlayPanel: MutableState<VodOverlayPanel>,
    titleOnlyVisible: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
) {
    overlayPanel.value = VodOverlayPanel.EPISODES
    interact(titleOnlyVisible, overlayVisible, interactionTick)
}

private fun onInfoClick(
    overlayPanel: MutableState<VodOverlayPanel>,
    titleOnlyVisible: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
) {
    overlayPanel.value = VodOverlayPanel.INFO
    interact(titleOnlyVisible, overlayVisible, interactionTick)
}

private fun onNextEpisodeOverlayClick(
    nextEpisode: SeriesEpisodeEntity?,
    provisioning: IptvProvisioning,
    playback: PlaybackTarget,
    scope: CoroutineScope,
    seriesItem: State<Any?>,
    catalog: CatalogRepository,
    playerManager: PlayerManager,
    playerReady: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    titleOnlyVisible: MutableState<Boolean>,
    overlayPanel: MutableState<VodOverlayPanel>,
    canShowPlayerControls: Boolean,
    distributedPlayerView: MutableState<android.view.View?>,
    interactionTick: MutableIntState,
    playRequester: FocusRequester,
) {
    // Does the same as the next-episode button, and also does nothing when nextEpisode is null.
    nextEpisode?.let {
        playEpisode(provisioning, playback, scope, seriesItem, catalog, playerManager, playerReady, overlayVisible, titleOnlyVisible, overlayPanel, canShowPlayerControls, distributedPlayerView, interactionTick, playRequester, it)
    }
}

private fun onOverlayClosed(
    overlayPanel: MutableState<VodOverlayPanel>,
    titleOnlyVisible: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
) {
    // Closing a panel still counts as an interaction, so the overlay stays visible afterwards
    // instead of hiding at once.
    overlayPanel.value = VodOverlayPanel.NONE
    interact(titleOnlyVisible, overlayVisible, interactionTick)
}
