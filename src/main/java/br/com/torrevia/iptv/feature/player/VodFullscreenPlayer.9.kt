package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors
import kotlin.ranges.coerceAtLeast

// Focusable pill-shaped control with a centred text label.
@Composable
private fun PillControl(
    text: String,
    requester: FocusRequester,
    focusLeft: FocusRequester,
    focusRight: FocusRequester,
    focusUp: FocusRequester,
    focusDown: FocusRequester,
    scale: Float,
    onFocused: () -> Unit,
    onClick: () -> Unit
) {
    // Height, horizontal padding and corner radius all multiply by scale, and the radius stays
    // half the height, so the ends stay fully rounded at any scale. The label's size is truncated
    // to an integer, not rounded: scale 0.9 gives 13.5, which becomes 13, and 0.7 gives 10.5,
    // which becomes 10 and is then raised to 12.
    TvFocusableBox(
        modifier = Modifier.height(48.dp * scale),
        focusedScale = 1.04f,
        contentPadding = PaddingValues(horizontal = 20.dp * scale),
        cornerRadius = 24.dp * scale,
        focusedBorderColor = UltraColors.red,
        unfocusedBorderColor = Color(0x66FFFFFF),
        containerColor = Color(0xA313161C),
        onClick = onClick,
        focusRequester = requester,
        focusLeft = focusLeft,
        focusRight = focusRight,
        focusUp = focusUp,
        focusDown = focusDown,
        onFocused = onFocused
    ) { focused ->
        Box(
            Modifier
                .fillMaxHeight()
                .background(if (focused) Color(0x551D0710) else Color.Transparent),
            contentAlignment = Alignment.Center
        ) {
            // Text size scales with the control but never drops below 12.
            UltraText(
                text = text,
                fontSize = (15 * scale).toInt().coerceAtLeast(12),
                bold = true,
                maxLines = 1
            )
        }
    }
}
