/*
 * Draws parts of the login screen: an eye icon for the password field and centred labels for the
 * login and free-trial buttons. Password visibility is a caller-owned MutableState<Boolean> that
 * this file reads and writes through two small helpers. togglePasswordVisibility flips it, and
 * drawEyeIcon reads it, so the icon's slash follows the state. The focus helpers send a fixed
 * field key to a keyboard-request callback. The button labels switch to a spinner or a loading
 * text while a request runs, and use smaller fonts when compact scale is set.
 */
package br.com.torrevia.iptv.feature.auth

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.ui.components.UltraText

private fun readPasswordVisible(
    passwordVisible: MutableState<Boolean>
): Boolean = passwordVisible.value

private fun writePasswordVisible(
    passwordVisible: MutableState<Boolean>,
    value: Boolean
) {
    passwordVisible.value = value
}

private fun onUsernameFocused(onKeyboardRequest: (String) -> Unit) {
    // The fixed key "username" lets the callback tell which field asked for the keyboard.
    onKeyboardRequest("username")
}

private fun onPasswordFocused(onKeyboardRequest: (String) -> Unit) {
    onKeyboardRequest("password")
}

private fun togglePasswordVisibility(passwordVisible: MutableState<Boolean>) {
    // Writes the negation of the current value, so false becomes true and the next call turns it
    // back to false.
    writePasswordVisible(passwordVisible, !readPasswordVisible(passwordVisible))
}

private fun DrawScope.drawEyeIcon(
    passwordVisible: MutableState<Boolean>
) {
    val s = size
    // With no size or offset given, the oval outline fills the whole canvas.
    drawOval(
        color = Color.White,
        style = Stroke(width = 1.5.dp.toPx())
    )
    // The pupil radius is 0.18 of the height, so a 12 dp canvas gives about 2.16 dp.
    drawCircle(
        color = Color.White,
        radius = s.height * 0.18f
    )
    // Diagonal slash across the eye while the password is hidden
    if (!readPasswordVisible(passwordVisible)) {
        // Runs from the bottom-left corner to the top-right corner of the canvas.
        drawLine(
            color = Color.White,
            start = Offset(0f, s.height),
            end = Offset(s.width, 0f),
            strokeWidth = 1.5.dp.toPx()
        )
    }
}

@Composable
private fun BoxScope.PasswordToggleIcon(
    passwordVisible: MutableState<Boolean>
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // The fixed 18 by 12 dp canvas gives the eye a 3:2 shape, centred in the full-size box.
        Canvas(modifier = Modifier.width(18.dp).height(12.dp)) {
            drawEyeIcon(passwordVisible)
        }
    }
}

@Composable
private fun BoxScope.LoginButtonLabel(
    isLoading: Boolean,
    loginCompactScale: Boolean
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        if (isLoading) {
            LoginButtonSpinner()
        } else {
            UltraText("ENTRAR", fontSize = if (loginCompactScale) 11 else 13, bold = true)
        }
    }
}

@Composable
private fun BoxScope.TrialButtonLabel(
    trialLoading: Boolean,
    freeTrialDurationLabel: String,
    loginCompactScale: Boolean
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // A label of "7 dias" becomes "TESTE GRÁTIS POR 7 DIAS".
        val label = if (trialLoading) {
            "LIBERANDO TESTE..."
        } else {
            "TESTE GRÁTIS POR ${freeTrialDurationLabel.uppercase()}"
        }
        UltraText(
            text = label,
            fontSize = if (loginCompactScale) 9 else 10,
            bold = true
        )
    }
}
