/*
 * Applies the same hardware-key editing rules as AppKeyboardField, packaged as a function object
 * that writes straight into a MutableState draft rather than calling back. It fits any KeyEvent
 * handler slot and returns true only when it consumed the key. Backspace trims one char; printable
 * keys without Ctrl or Alt append until the length cap.
 */
package br.com.torrevia.iptv.feature.auth

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class DraftKeyHandler(
    private val password: Boolean,
    private val draft: MutableState<String>
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(keyEvent: androidx.compose.ui.input.key.KeyEvent): Boolean {
        val native = keyEvent.nativeKeyEvent
        if (keyEvent.type != KeyEventType.KeyDown) return false
        return when {
            keyEvent.key == Key.Backspace -> {
                draft.value = draft.value.dropLast(1)
                true
            }
            !native.isCtrlPressed && !native.isAltPressed && Character.isValidCodePoint(native.unicodeChar) && native.unicodeChar >= 32 && native.unicodeChar != 127 -> {
                // Here too a key at the cap, for example a 190-char non-password draft, is passed
                // on unconsumed.
                val max = if (password) 72 else 190
                if (draft.value.length < max) {
                    draft.value = draft.value + String(Character.toChars(native.unicodeChar))
                    true
                } else false
            }
            else -> false
        }
    }
}
