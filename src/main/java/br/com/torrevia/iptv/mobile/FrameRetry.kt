package br.com.torrevia.iptv.mobile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun retryFrame(frameFailed: MutableState<Boolean>, retry: MutableIntState, fallback: MutableState<Boolean>) {
    // A failed frame is retried twice after a pause, then the fallback is shown.
    if (frameFailed.value && retry.intValue < 2) {
        // This pause of 1,600 milliseconds comes before each retry, never before showing the
        // fallback.
        delay(1_600)
        // Clearing the flag lets the next load fail again; with retry counts 0 and 1 allowed, the
        // third failure shows the fallback.
        frameFailed.value = false
        retry.intValue = retry.intValue + 1
    } else if (frameFailed.value) {
        fallback.value = true
    }
}
