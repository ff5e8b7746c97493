/*
 * Forwards every tap on the element it is installed on to showLiveOptions, handing over the
 * controls-visibility flag, interaction counter and focus requester it was built with.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/**
 * As a PointerInputEventHandler, its invoke runs inside a PointerInputScope and suspends there
 * while listening for gestures.
 */
internal class LiveTapGestureHandler(
    private val canShowPlayerControls: Boolean,
    private val scope: CoroutineScope,
    private val controlsVisible: MutableState<Boolean>,
    private val interactionTick: MutableIntState,
    private val scheduleRequester: FocusRequester
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only onTap is supplied, so single taps fire without waiting for a possible double tap,
        // and long presses are not detected.
        detectTapGestures(
            onTap = {
                showLiveOptions(
                    canShowPlayerControls = canShowPlayerControls,
                    scope = scope,
                    controlsVisible = controlsVisible,
                    interactionTick = interactionTick,
                    scheduleRequester = scheduleRequester,
                )
            },
        )
    }
}
