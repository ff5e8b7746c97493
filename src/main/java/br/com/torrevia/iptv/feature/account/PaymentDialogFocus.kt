package br.com.torrevia.iptv.feature.account

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

// Waits for a frame and a short delay before moving focus to the dialog action.
internal suspend fun focusPaymentAction(actionRequester: FocusRequester) {
    // Waits a frame so the dialog's target is attached, since focusing an unattached requester
    // fails.
    withFrameNanos { }
    delay(150L)
    actionRequester.requestFocus()
}
