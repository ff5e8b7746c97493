/*
 * Translates remote and keyboard key events in the fullscreen VOD player into seek, overlay and
 * close actions, and its Boolean result tells the caller whether each event was consumed. It keeps
 * no state of its own: every value is read from, and written to, the Compose state holders and
 * focus requesters it was built with. The checks run in a fixed order: first the seek-bar focus
 * lock, then committing a pending seek when an arrow is released, then Back, and only then
 * key-down routing by controls visibility. The hold, commit, preview and show-controls work is
 * done by package helpers that receive these same state objects.
 */
package br.com.torrevia.iptv.feature.player

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Implements the function type (KeyEvent) -> Boolean, so an instance can be passed wherever a
 * key-event lambda is expected. canShowPlayerControls is a plain Boolean fixed when the handler is
 * built. Every other input is a state holder that is read at the moment each event arrives.
 */
internal class VodFullscreenKeyHandler(
    private val canShowPlayerControls: Boolean,
    private val controlsVisible: MutableState<Boolean>,
    private val panel: MutableState<VodOverlayPanel>,
    private val seekBarFocusLock: MutableState<Boolean>,
    private val rootSeekDirection: MutableIntState,
    private val rootSeekLastEventAt: MutableLongState,
    private val rootSeekHoldStartedAt: MutableLongState,
    private val rootSeekLastAppliedAt: MutableLongState,
    private val player: ExoPlayer,
    private val pendingSeekMs: MutableState<Long?>,
    private val durationMs: MutableLongState,
    private val resumeAfterSeek: MutableState<Boolean>,
    private val positionMs: MutableLongState,
    private val titleOnlyVisible: MutableState<Boolean>,
    private val interactionTick: MutableIntState,
    private val seekRequester: FocusRequester,
    private val scope: CoroutineScope,
    private val distributedPlayerView: MutableState<PlayerView?>,
    private val playRequester: FocusRequester,
    private val playback: PlaybackTarget,
    private val closingVod: MutableState<Boolean>,
    private val resumeCaptureJob: MutableState<Job?>,
    private val onClose: () -> Unit,
    private val catalog: CatalogRepository,
    private val playerFailure: State<String?>
) : (KeyEvent) -> Boolean {

    /**
     * Returning true stops the event from propagating. The order of checks matters: pressing Back
     * while the seek lock is held first commits any pending preview and releases the lock in the
     * first block, then falls through and closes the panel or the VOD in the same call.
     */
    override fun invoke(event: KeyEvent): Boolean {

        // While the seek bar holds focus, left/right drive the hold-to-seek logic
        if (
            controlsVisible.value &&
            panel.value == VodOverlayPanel.NONE &&
            seekBarFocusLock.value
        ) {

            // While the lock holds, both arrows are consumed for every event type, because this
            // branch always reaches the return true below. Focus therefore never moves off the
            // seek bar through them.
            if (
                event.key == Key.DirectionLeft ||
                event.key == Key.DirectionRight
            ) {

                if (event.type == KeyEventType.KeyDown) {

                    // Right maps to +1 and left to -1. handleRootSeekHold also receives the four
                    // hold-tracking states, which record the direction, the last event time, the
                    // start of the hold and the last applied step.
                    val direction =
                        if (event.key == Key.DirectionRight) {
                            1
                        } else {
                            -1
                        }

                    // Whether a key-down is consumed is decided by handleRootSeekHold, not by this
                    // handler.
                    return handleRootSeekHold(
                        rootSeekDirection = rootSeekDirection,
                        rootSeekLastEventAt = rootSeekLastEventAt,
                        rootSeekHoldStartedAt = rootSeekHoldStartedAt,
                        rootSeekLastAppliedAt = rootSeekLastAppliedAt,
                        player = player,
                        pendingSeekMs = pendingSeekMs,
                        durationMs = durationMs,
                        resumeAfterSeek = resumeAfterSeek,
                        positionMs = positionMs,
                        titleOnlyVisible = titleOnlyVisible,
                        controlsVisible = controlsVisible,
                        interactionTick = interactionTick,
                        seekRequester = seekRequester,
                        direction = direction
                    )
                }

                if (event.type == KeyEventType.KeyUp) {

                    // Releasing the arrow ends the hold. All four hold-tracking states go to
                    // resetRootSeekHold, so the next press is handled as a new hold.
                    resetRootSeekHold(
                        rootSeekDirection = rootSeekDirection,
                        rootSeekHoldStartedAt = rootSeekHoldStartedAt,
                        rootSeekLastEventAt = rootSeekLastEventAt,
                        rootSeekLastAppliedAt = rootSeekLastAppliedAt
                    )

                    // A commit happens only if a preview position is pending. A plain key-up with
                    // nothing previewed leaves the player untouched.
                    if (pendingSeekMs.value != null) {

                        commitPendingSeek(
                            player = player,
                            pendingSeekMs = pendingSeekMs,
                            durationMs = durationMs,
                            positionMs = positionMs,
                            resumeAfterSeek = resumeAfterSeek
                        )
                    }

                    // runCatching stops a throwing focus request, for example from a requester not
                    // yet attached to a node, from escaping the key handler. Focus is put back on
                    // the seek bar so that the lock and the focus agree.
                    runCatching {
                        seekRequester.requestFocus()
                    }

                    Log.d(
                        "VodSeekFocus",
                        "KEY_UP_COMMIT focusLock=1"
                    )
                }

                return true
            }

            // Any other key releases the seek bar focus lock
            if (event.type == KeyEventType.KeyDown) {

                // A preview that is still pending is applied before the lock is dropped, so
                // leaving the seek bar with another key still seeks to the shown position.
                if (pendingSeekMs.value != null) {

                    commitPendingSeek(
                        player = player,
                        pendingSeekMs = pendingSeekMs,
                        durationMs = durationMs,
                        positionMs = positionMs,
                        resumeAfterSeek = resumeAfterSeek
                    )
                }

                seekBarFocusLock.value = false

                // There is no return after this block, so the key-down continues through the
                // checks below and gets its usual meaning once the lock has been cleared.
                resetRootSeekHold(
                    rootSeekDirection = rootSeekDirection,
                    rootSeekHoldStartedAt = rootSeekHoldStartedAt,
                    rootSeekLastEventAt = rootSeekLastEventAt,
                    rootSeekLastAppliedAt = rootSeekLastAppliedAt
                )

                Log.d(
                    "VodSeekFocus",
                    "LOCK_RELEASE key=${event.key}"
                )
            }
        }

        // The lock branch returns for every arrow event, so this check runs only when the lock is
        // inactive. Releasing an arrow after a preview seek commits it, but returns false so the
        // release still reaches other handlers.
        if (
            event.type == KeyEventType.KeyUp &&
            pendingSeekMs.value != null &&
            (
                event.key == Key.DirectionLeft ||
                event.key == Key.DirectionRight
            )
        ) {

            commitPendingSeek(
                player = player,
                pendingSeekMs = pendingSeekMs,
                durationMs = durationMs,
                positionMs = positionMs,
                resumeAfterSeek = resumeAfterSeek
            )

            return false
        }

        // Back is consumed on both key-down and key-up but acts only on key-down, so its release
        // reaches no other handler.
        if (event.key == Key.Back) {

            if (event.type == KeyEventType.KeyDown) {

                // Back closes an open panel first. The VOD itself closes only when no panel is
                // showing.
                if (
                    panel.value != VodOverlayPanel.NONE
                ) {

                    Log.d(
                        "VodNav",
                        "KEY_BACK action=close_panel panel=${panel.value}"
                    )

                    panel.value = VodOverlayPanel.NONE

                    // After a panel is closed, the controls are shown again with focus on the play
                    // control.
                    showControlsAndFocusPlay(
                        canShow = canShowPlayerControls,
                        scope = scope,
                        distributedPlayerView = distributedPlayerView,
                        titleOnlyVisible = titleOnlyVisible,
                        controlsVisible = controlsVisible,
                        interactionTick = interactionTick,
                        playRequester = playRequester
                    )

                } else {

                    Log.d(
                        "VodNav",
                        "KEY_BACK action=close_vod"
                    )

                    // safeCloseVod receives the seek lock, the hold states, the pending seek and
                    // the resume capture job, together with the reason string key_back.
                    safeCloseVod(
                        playback = playback,
                        player = player,
                        scope = scope,
                        closingVod = closingVod,
                        seekBarFocusLock = seekBarFocusLock,
                        rootSeekDirection = rootSeekDirection,
                        rootSeekHoldStartedAt = rootSeekHoldStartedAt,
                        rootSeekLastEventAt = rootSeekLastEventAt,
                        rootSeekLastAppliedAt = rootSeekLastAppliedAt,
                        pendingSeekMs = pendingSeekMs,
                        resumeAfterSeek = resumeAfterSeek,
                        resumeCaptureJob = resumeCaptureJob,
                        onClose = onClose,
                        catalog = catalog,
                        distributedPlayerView = distributedPlayerView,
                        reason = "key_back"
                    )
                }
            }

            return true
        }

        // From here on only key-down events are handled; any other key-up is left unconsumed.
        if (event.type != KeyEventType.KeyDown) {
            return false
        }

        // While a player failure is set, key-down events pass through unconsumed to other
        // handlers.
        if (playerFailure.value != null) {
            return false
        }

        // When the controls cannot be shown at all, every remaining key-down is swallowed without
        // any action.
        if (!canShowPlayerControls) {
            return true
        }

        return when {

            // With the controls hidden and no panel open, an arrow seeks at once instead of
            // needing a first press just to reveal the controls.
            !controlsVisible.value &&
            panel.value == VodOverlayPanel.NONE -> {

                when (event.key) {


                    Key.DirectionLeft -> {

                        // A step of -5 000 ms, five seconds back. The preview becomes
                        // pendingSeekMs and is committed later, on arrow release or on another
                        // key.
                        previewSeekBy(
                            player = player,
                            pendingSeekMs = pendingSeekMs,
                            durationMs = durationMs,
                            resumeAfterSeek = resumeAfterSeek,
                            positionMs = positionMs,
                            titleOnlyVisible = titleOnlyVisible,
                            controlsVisible = controlsVisible,
                            interactionTick = interactionTick,
                            deltaMs = -5_000L
                        )

                        // Focus goes to the seek bar, so the arrows that follow act on it.
                        showControlsAndFocusSeek(
                            canShow = canShowPlayerControls,
                            scope = scope,
                            distributedPlayerView = distributedPlayerView,
                            titleOnlyVisible = titleOnlyVisible,
                            controlsVisible = controlsVisible,
                            interactionTick = interactionTick,
                            seekRequester = seekRequester
                        )

                        true
                    }


                    Key.DirectionRight -> {

                        // A step of +5 000 ms, the mirror of the left arrow.
                        previewSeekBy(
                            player = player,
                            pendingSeekMs = pendingSeekMs,
                            durationMs = durationMs,
                            resumeAfterSeek = resumeAfterSeek,
                            positionMs = positionMs,
                            titleOnlyVisible = titleOnlyVisible,
                            controlsVisible = controlsVisible,
                            interactionTick = interactionTick,
                            deltaMs = 5_000L
                        )

                        showControlsAndFocusSeek(
                            canShow = canShowPlayerControls,
                            scope = scope,
                            distributedPlayerView = distributedPlayerView,
                            titleOnlyVisible = titleOnlyVisible,
                            controlsVisible = controlsVisible,
                            interactionTick = interactionTick,
                            seekRequester = seekRequester
                        )

                        true
                    }


                    else -> {

                        // Other keys only register interaction and return false, so the focused
                        // control still handles them.
                        interact(
                            titleOnlyVisible = titleOnlyVisible,
                            controlsVisible = controlsVisible,
                            interactionTick = interactionTick
                        )

                        false
                    }
                }
            }

            else -> {

                // With the controls visible or a panel open, every key-down registers interaction
                // and is left unconsumed, so focus navigation and the focused control process it.
                interact(
                    titleOnlyVisible = titleOnlyVisible,
                    controlsVisible = controlsVisible,
                    interactionTick = interactionTick
                )

                false
            }
        }
    }
}
