/*
 * Holds an optional hook to run before playback stops, and launches suspend work on the main
 * thread.
 */
package br.com.torrevia.iptv.mobile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object MobilePlaybackCapture {
    var beforeStop: (() -> Unit)? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun captureBeforeStop(block: suspend () -> Unit) {
        // UNDISPATCHED starts block at once in the caller's frame; runCatching and SupervisorJob
        // keep one failure from cancelling later captures.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { runCatching { block() } }
    }
}
