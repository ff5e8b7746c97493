/*
 * Draws a TV-focusable text field that never edits inline. A click calls onOpenKeyboard, while
 * key-down events from a hardware keyboard are caught in preview and turned into new strings
 * passed to onValueChange. The caller owns the text and must feed each new value back in as value.
 * The field only displays it, showing the placeholder when empty and bullets when password is set.
 * Focus requesters go to TvFocusableBox for D-pad navigation.
 */
package br.com.torrevia.iptv.feature.auth

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText

@Composable
fun AppKeyboardField(
    value: String,
    placeholder: String,
    onOpenKeyboard: () -> Unit,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    password: Boolean = false,
    requester: FocusRequester? = null,
    focusUp: FocusRequester? = null,
    focusDown: FocusRequester? = null,
    compact: Boolean = false
) {
    TvFocusableBox(
        onClick = onOpenKeyboard,
        modifier = modifier
            .height(if (compact) 44.dp else 50.dp)
            // Hardware keys edit the value directly, without opening the keyboard dialog.
            .onPreviewKeyEvent { event ->
                val native = event.nativeKeyEvent
                // Any event other than KeyDown returns false, so key-up and other events are not
                // consumed.
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when {
                    // On an empty value, dropLast(1) yields "" and the key is still consumed.
                    event.key == Key.Backspace -> {
                        onValueChange(value.dropLast(1))
                        true
                    }
                    // Only printable code points pass. Keys with no character report unicodeChar
                    // 0, so arrows and D-pad keys fall through to focus handling. DEL (127) and
                    // Ctrl/Alt combos are left alone.
                    !native.isCtrlPressed && !native.isAltPressed && Character.isValidCodePoint(native.unicodeChar) && native.unicodeChar >= 32 && native.unicodeChar != 127 -> {
                        // Once the cap is reached the key is not consumed. In password mode a
                        // 72-char value fails 72 < 72, so typing returns false.
                        val max = if (password) 72 else 190
                        if (value.length < max) {
                            // toChars gives a surrogate pair for code points above U+FFFF, so such
                            // a character adds 2 to length and counts twice against the cap.
                            onValueChange(value + String(Character.toChars(native.unicodeChar)))
                            true
                        } else false
                    }
                    else -> false
                }
            },
        cornerRadius = 10.dp,
        focusedBorder = AuthRed,
        background = AuthPanel,
        requester = requester,
        upRequester = focusUp,
        downRequester = focusDown
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            val text = when {
                value.isEmpty() -> placeholder
                // Masks one bullet per UTF-16 char, so "abc" shows as "•••".
                password -> "•".repeat(value.length)
                else -> value
            }
            UltraText(
                text = text,
                fontSize = if (compact) 14 else 16,
                color = if (value.isEmpty()) AuthGrayText else Color.White,
                maxLines = 1
            )
        }
    }
}
