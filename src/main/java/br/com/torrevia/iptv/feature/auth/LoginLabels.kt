/*
 * Provides three login-screen pieces in Compose: a centered label for the forgot-password box, a
 * busy indicator, and a function that turns a login failure into a Portuguese message. The busy
 * indicator pairs a spinning white arc with the text "ENTRANDO...", driven by an infinite
 * transition. The error mapper joins the messages of an exception and its causes into one
 * lowercase string. It then checks keywords in a fixed order, and the first match picks the
 * message.
 */
package br.com.torrevia.iptv.feature.auth

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.ui.components.UltraText

// Label content of the forgot-password focusable box; the focus state is not used.
@Composable
internal fun BoxScope.forgotPasswordContent(compact: Boolean, isFocused: Boolean) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        UltraText(
            text = "ESQUECI MINHA SENHA",
            size = if (compact) 9 else 10,
            bold = true
        )
    }
}

@Composable
private fun LoginButtonSpinner() {
    val transition = rememberInfiniteTransition(label = "loginSpinner")
    // Runs linearly from 0 to 360 degrees every 850 ms and restarts. Since 360 and 0 look
    // identical, the spin has no visible jump.
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 850, easing = LinearEasing)
        ),
        label = "loginSpinnerRotation"
    )

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // A fixed 18 dp square, so the arc's radius does not depend on the row's height.
        Canvas(modifier = Modifier.width(18.dp).height(18.dp)) {
            // Rotates about the center of the canvas, so the arc spins in place.
            rotate(degrees = rotation) {
                // Starts at the top (-90) and sweeps 250 degrees, leaving a 110-degree gap that
                // makes the rotation visible.
                drawArc(
                    color = Color.White,
                    startAngle = -90f,
                    sweepAngle = 250f,
                    useCenter = false,
                    style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round)
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        UltraText("ENTRANDO...", size = 11, bold = true)
    }
}

// Maps the messages of up to four levels of the error's cause chain to a Portuguese message.
private fun loginErrorPtBr(error: Throwable?): String {
    val chain = buildString {
        var current = error
        var depth = 0
        // Stops after four messages or at the end of the chain. A null message adds an empty
        // segment, and a null error yields an empty string that falls through to the generic
        // message.
        while (current != null && depth < 4) {
            // Puts the separator only between messages, never before the first one.
            if (isNotEmpty()) append(" | ")
            append(current.message.orEmpty())
            current = current.cause
            depth++
        }
    }.lowercase()

    // Order decides ties. For example, "HTTP 401 | read timed out" gives the wrong-credentials
    // message because "401" is checked before "timed out".
    return when {
        "401" in chain || "unauthorized" in chain ->
            "E-mail, usuário ou senha incorretos."

        "403" in chain || "forbidden" in chain ->
            "Acesso não autorizado. Verifique sua assinatura ou fale com o suporte."

        "429" in chain || "too many" in chain ->
            "Muitas tentativas de acesso. Aguarde alguns instantes e tente novamente."

        "timeout" in chain || "timed out" in chain ->
            "O servidor demorou para responder. Tente novamente."

        "unable to resolve host" in chain ||
        "failed to connect" in chain ||
        "connection refused" in chain ||
        "network" in chain ->
            "Não foi possível conectar ao servidor TorreVia."

        else ->
            "Não foi possível entrar. Verifique e-mail ou usuário e senha e tente novamente."
    }
}
