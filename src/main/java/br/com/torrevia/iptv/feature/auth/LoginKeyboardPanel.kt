/*
 * Shows an on-screen keyboard for typing an e-mail address or a password on a TV-style login
 * screen. Input comes from two places: focusable key buttons, and hardware key events that are
 * caught before child views see them. The caller owns the text, so every edit is sent out through
 * onValueChange, built from the current value, and the panel displays whatever value comes back.
 * Local state switches between the letter and symbol layouts and, in password mode, toggles upper
 * case. Each time the password flag changes, the soft keyboard is hidden and focus moves to the
 * first key.
 */
package br.com.torrevia.iptv.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText

@Composable
fun LoginKeyboardPanel(
    value: String,
    password: Boolean,
    onValueChange: (String) -> Unit,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // symbols chooses which set of rows is drawn. upper only affects the keys when password is
    // true, because in e-mail mode the last action button adds ".com" and does not flip this flag.
    var symbols by remember { mutableStateOf(false) }
    var upper by remember { mutableStateOf(false) }
    val first = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current

    // Both layouts have four rows and both start with the digit row, so the key that receives
    // focus is "1" in either layout. Every key has weight 1, so keys in shorter rows come out
    // wider.
    val rows = if (symbols) listOf("1234567890", "!@#$%&*()", "-_=+[]{}", "\\|;:'\",?./~`<>^")
    else listOf("1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm@.")
    // The limit applies to key buttons and typed characters only. Backspace, Apagar and Limpar
    // always work, even when the value is already at the limit.
    val limit = if (password) 72 else 190

    // Runs again whenever password changes. withFrameNanos waits one frame so the key buttons are
    // composed and the requester is attached before requestFocus is called. runCatching absorbs
    // the exception requestFocus throws if the requester is still unattached.
    LaunchedEffect(password) {
        keyboard?.hide()
        withFrameNanos { }
        runCatching { first.requestFocus() }
    }

    BoxWithConstraints(modifier) {
        val base = LocalDensity.current
        // Shrink the panel so it fits into the available space.
        val scale = minOf(1f, minOf(maxWidth.value / 380f, maxHeight.value / (maxOf(1f, base.fontScale) * 330f)))
        // Worked example: with maxWidth 300, maxHeight 400 and fontScale 1.2, the width ratio is
        // 300/380 = 0.79 and the height ratio is 400/(1.2 × 330) = 1.01, so scale is 0.79. The
        // fixed 380.dp column then takes up about 300 real dp. The 0.01 floor keeps the density
        // above zero when the constraints are zero.
        CompositionLocalProvider(LocalDensity provides Density(base.density * scale.coerceAtLeast(0.01f), base.fontScale)) {
        Column(
            Modifier
                .width(380.dp)
                .background(Color(0xEE10131A), RoundedCornerShape(14.dp))
                .border(1.dp, Color(0xFF414550), RoundedCornerShape(14.dp))
                .padding(12.dp)
                .onPreviewKeyEvent {
                    // Only key-down events are handled. Returning false lets every other event
                    // continue to the rest of the UI.
                    if (it.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    if (it.key == Key.Backspace) {
                        onValueChange(value.dropLast(1))
                        return@onPreviewKeyEvent true
                    }
                    // unicodeChar is 0 for keys that produce no character, such as D-pad arrows
                    // and OK. The checks below reject those, so they still move focus between the
                    // keys. Ctrl/Alt combinations, control characters below 32 and DEL (127) are
                    // rejected in the same way.
                    val scalar = it.nativeKeyEvent.unicodeChar
                    if (!it.nativeKeyEvent.isCtrlPressed && !it.nativeKeyEvent.isAltPressed &&
                        Character.isValidCodePoint(scalar) && scalar >= 32 && scalar != 127 &&
                        value.length < limit
                    ) {
                        // Character.toChars turns the code point into one or two UTF-16 chars.
                        // Returning true consumes the event.
                        onValueChange(value + String(Character.toChars(scalar))); true
                    } else false
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            UltraText(if (password) "Digite sua senha" else "Digite seu e-mail", size = 16, bold = true)
            Spacer(Modifier.height(8.dp))
            if (!password) {
                // Takes the text before the first '@', trimmed and lowercased. For example, "
                // Ana@x" becomes "ana", and a shortcut then sets "ana@" plus that domain. If there
                // is no '@', the whole value is used. If the result is empty, the shortcut does
                // nothing.
                val user = value.substringBefore('@').trim().lowercase()
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Shows at most the first three domains from loginEmailDomains.
                    for (domain in loginEmailDomains.take(3)) {
                        TvFocusableBox(
                            onClick = { if (user.isNotEmpty()) onValueChange("$user@$domain") },
                            modifier = Modifier
                                .weight(1f)
                                .height(30.dp),
                            cornerRadius = 8.dp,
                            containerColor = Color.White,
                            focusedContainerColor = Color(0xFF263244),
                        ) { _ ->
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                UltraText("@$domain", size = 10)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
            }
            rows.forEachIndexed { rowIndex, row ->
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    row.forEachIndexed { colIndex, c ->
                        val label = if (upper && password) c.uppercaseChar().toString() else c.toString()
                        TvFocusableBox(
                            onClick = { if (value.length < limit) onValueChange(value + label) },
                            modifier = Modifier
                                .weight(1f)
                                .height(32.dp),
                            cornerRadius = 6.dp,
                            containerColor = Color.White,
                            focusedContainerColor = Color(0xFF263244),
                            focusRequester = if (rowIndex == 0 && colIndex == 0) first else null,
                        ) { _ ->
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                UltraText(label, size = 15, bold = true)
                            }
                        }
                    }
                }
            }
            // The four actions appear left to right in this order. Apagar behaves like the
            // hardware Backspace.
            val actions: List<Pair<String, () -> Unit>> = listOf(
                (if (symbols) "ABC" else "Símbolos") to { symbols = !symbols },
                "Apagar" to { onValueChange(value.dropLast(1)) },
                "Limpar" to { onValueChange("") },
                (if (password) "Aa" else ".com") to {
                    if (password) upper = !upper
                    else if (value.length <= 190 - 4) onValueChange(value + ".com")
                },
            )
            Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                for ((label, action) in actions) {
                    TvFocusableBox(
                        onClick = action,
                        modifier = Modifier
                            .weight(1f)
                            .height(32.dp),
                        cornerRadius = 6.dp,
                        containerColor = Color.White,
                        focusedContainerColor = Color(0xFF263244),
                    ) { _ ->
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            UltraText(label, size = 10, bold = true)
                        }
                    }
                }
            }
            // Dismiss and done buttons.
            Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The two buttons split the row equally. onDone receives no text, so checking the
                // value is left to the caller.
                TvFocusableBox(
                    onClick = onDismiss,
                    modifier = Modifier
                        .weight(1f)
                        .height(32.dp),
                    cornerRadius = 8.dp,
                    containerColor = Color.White,
                    focusedContainerColor = Color(0xFF263244),
                    content = loginKeyboardPanelBack,
                )
                TvFocusableBox(
                    onClick = onDone,
                    modifier = Modifier
                        .weight(1f)
                        .height(32.dp),
                    cornerRadius = 8.dp,
                    containerColor = Color.White,
                    focusedContainerColor = AuthRed,
                    content = loginKeyboardPanelConfirm,
                )
            }
        }
        }
    }
}
