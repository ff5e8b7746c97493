/*
 * Hides the soft keyboard, waits one frame, then requests focus.
 */
package br.com.torrevia.iptv.feature.auth

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

internal suspend fun focusAfterFrame(
    keyboardController: SoftwareKeyboardController?,
    requester: FocusRequester
) {
    keyboardController?.hide()
    // Wait one frame before requesting focus.
    withFrameNanos {}
    // Any exception from requestFocus, for example if requester is not attached yet, is ignored.
    runCatching { requester.requestFocus() }
}
