/*
 * Shows a full-screen startup view: a cropped background image under a dark overlay, with a
 * centered column kept inside the safe-drawing insets. A blank `error` selects the loading state,
 * which has a spinner, a progress message, an animated progress bar, a percentage and a hint. Any
 * other `error` selects the failure state, which has a retry button. The integer progress is
 * clamped and then animated, while the spinner rotates on its own infinite transition. All text
 * goes through `StartupText`, so every label is centered and fills the column width.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.torrevia.iptv.R
import br.com.torrevia.iptv.ui.theme.UltraColors

/**
 * `progress` is treated as a percentage and may fall outside 0..100. `onRetry` can only be
 * triggered while `error` is not blank.
 */
@Composable
fun StartupLoadingScreen(
    progress: Int,
    message: String,
    error: String = "",
    onRetry: () -> Unit = {}
) {
    // Out-of-range input is pinned to the ends: 130 becomes 100 and -5 becomes 0. This keeps the
    // bar inside its track and keeps the label within 0%..100%.
    val clampedProgress = progress.coerceIn(0, 100)
    // The target is a fraction, so 40 becomes 0.4. The bar eases toward each new value over 500 ms
    // instead of jumping.
    val animatedProgress by animateFloatAsState(
        targetValue = clampedProgress / 100f,
        animationSpec = tween(durationMillis = 500),
        label = "startupProgress"
    )
    // Retry messages are shown as-is; anything else is reduced to a generic message per content type.
    val displayMessage = when (message) {
        "Tentando carregar os canais novamente...",
        "Tentando carregar os filmes novamente...",
        "Tentando carregar as séries novamente..." -> message
        else -> when {
            // The first match wins, so a message that contains both "canais" and "filmes" shows
            // the channels text. Matching ignores case but not accents, so "series" without the
            // accent falls through to the generic text.
            message.contains("canais", ignoreCase = true) -> "Carregando seus canais..."
            message.contains("filmes", ignoreCase = true) -> "Carregando seus filmes..."
            message.contains("séries", ignoreCase = true) -> "Carregando suas séries..."
            else -> "Preparando seus conteúdos..."
        }
    }

    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        // The image is decorative, so it has no content description. `ContentScale.Crop` fills the
        // screen and cuts off overflow instead of letterboxing.
        Image(
            painter = painterResource(R.drawable.login_background_v1104943),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // This is a translucent black layer (alpha 0x44) drawn over the image and under all text.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x44000000))
        )

        // `maxWidth` and `maxHeight` below are measured after the safe-drawing insets are removed.
        // Content therefore avoids system bars and cutouts.
        BoxWithConstraints(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            // A usable height under 420 dp switches every text size in both branches to its
            // smaller value.
            val compact = maxHeight < 420.dp
            // The column width leaves an 18 dp margin on each side, capped at 620 dp. For example,
            // 400 dp gives 364 dp and 1000 dp gives 620 dp. The 1 dp floor keeps the width
            // positive when `maxWidth` is below 36 dp.
            val width = minOf(620.dp, (maxWidth - 36.dp).coerceAtLeast(1.dp))

            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .width(width)
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Both an empty string and a whitespace-only string count as "no error" here.
                if (error.isBlank()) {
                    LoadingSpinner()
                    Spacer(Modifier.height(14.dp))
                    StartupText(
                        text = displayMessage,
                        size = if (compact) 24 else 30,
                        bold = true,
                        maxLines = 2
                    )
                    Spacer(Modifier.height(12.dp))
                    // The dark full-width track is drawn first and the red fill is drawn on top.
                    // The corner radius is half the height, which makes both ends fully rounded.
                    Canvas(modifier = Modifier.fillMaxWidth().height(10.dp)) {
                        val radius = CornerRadius(size.height / 2f)
                        drawRoundRect(
                            color = Color(0xFF303540),
                            cornerRadius = radius
                        )
                        // The fill width is the animated fraction times the track width: 0.25 on a
                        // 400 px track gives 100 px. At zero, no fill is drawn.
                        if (animatedProgress > 0f) {
                            drawRoundRect(
                                color = UltraColors.red,
                                size = Size(size.width * animatedProgress, size.height),
                                cornerRadius = radius
                            )
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    // This label shows the clamped target, not the animated value. The number
                    // updates immediately while the bar is still easing.
                    StartupText(
                        text = "$clampedProgress%",
                        size = if (compact) 14 else 17,
                        color = Color(0xFFD2DAE8)
                    )
                    Spacer(Modifier.height(12.dp))
                    StartupText(
                        text = "O primeiro acesso pode levar mais tempo enquanto preparamos seus conteúdos. Aguarde.",
                        size = if (compact) 15 else 18,
                        color = Color(0xFFD2DAE8),
                        maxLines = 3
                    )
                } else {
                    // The failure branch replaces the spinner, bar and hint with a title, the raw
                    // `error` text and a retry button.
                    StartupText(
                        text = "Não foi possível carregar",
                        size = if (compact) 24 else 30,
                        bold = true
                    )
                    Spacer(Modifier.height(8.dp))
                    StartupText(
                        text = error,
                        size = if (compact) 15 else 18,
                        color = Color(0xFFFF7185),
                        maxLines = 3
                    )
                    Spacer(Modifier.height(14.dp))
                    // The button uses a fixed 190×44 dp size and the red accent as its focused
                    // container color. It invokes `onRetry` directly.
                    TvFocusableBox(
                        onClick = onRetry,
                        modifier = Modifier.width(190.dp).height(44.dp),
                        focusedContainerColor = UltraColors.red,
                        shape = 9.dp
                    ) {
                        StartupText("Tentar novamente", size = 16, bold = true)
                    }
                }
            }
        }
    }
}

/**
 * This renders centered single-style text across the full available width. `size` is in sp, and
 * `maxLines` defaults to unlimited.
 */
@Composable
private fun StartupText(
    text: String,
    size: Int,
    color: Color = Color.White,
    bold: Boolean = false,
    maxLines: Int = Int.MAX_VALUE
) {
    BasicText(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        style = TextStyle(
            color = color,
            fontSize = size.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center
        ),
        maxLines = maxLines
    )
}

@Composable
private fun LoadingSpinner() {
    val infiniteTransition = rememberInfiniteTransition(label = "startupSpinner")
    // The angle runs linearly from 0 to 360 every 900 ms and then restarts. This gives a
    // constant-speed rotation with no visible jump, since 0 and 360 degrees look the same.
    val rotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900, easing = LinearEasing)
        ),
        label = "startupSpinnerRotation"
    )

    // A faint, complete ring is drawn first as the static backdrop for the moving arc.
    Canvas(modifier = Modifier.size(44.dp)) {
        drawArc(
            color = Color(0x55FFFFFF),
            startAngle = 0f,
            sweepAngle = 360f,
            useCenter = false,
            style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round)
        )
        // Only the red arc is rotated, around the canvas center. It starts at -90 degrees (the
        // top) and spans 115 degrees, so the arc's position moves while the ring beneath stays
        // still.
        withTransform({ rotate(rotation, pivot = center) }) {
            drawArc(
                color = UltraColors.red,
                startAngle = -90f,
                sweepAngle = 115f,
                useCenter = false,
                style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round)
            )
        }
    }
}
