package br.com.torrevia.iptv.core.performance

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Coalesces rapid D-pad navigation: each move cancels the previous pending
 * focus request. [currentIndex] reports the pending target so subsequent key
 * presses stay relative to the final intended tile.
 */
class DpadFocusQueue(
    private val scope: CoroutineScope,
) {
    private var job: Job? = null
    private var pendingIndex: Int? = null
    private var generation: Long = 0

    fun currentIndex(focusedIndex: Int): Int = pendingIndex ?: focusedIndex

    fun moveTo(index: Int, focus: suspend (Int) -> Unit) {
        val ticket = ++generation
        pendingIndex = index
        job?.cancel()
        job = scope.launch {
            try {
                focus(index)
            } finally {
                // Only the newest request may clear the target; a cancelled older job's finally
                // can run after a newer moveTo and must not wipe its index.
                if (ticket == generation) pendingIndex = null
            }
        }
    }

    fun cancel() {
        generation += 1
        job?.cancel()
        pendingIndex = null
    }

    /** True for the D-pad direction keys, the moves a queue handles; other keys pass on. */
    fun shouldConsume(event: KeyEvent): Boolean = event.key == Key.DirectionUp ||
        event.key == Key.DirectionDown || event.key == Key.DirectionLeft || event.key == Key.DirectionRight
}
