package br.com.torrevia.iptv.feature.player

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors
import kotlin.ranges.coerceAtLeast

/**
 * Round player button. Primary buttons get a red fill and a larger focus scale (1.07 vs 1.055);
 * the others show a translucent red tint only while focused.
 */
@Composable
private fun CircleControl(
    label: String,
    size: Dp,
    requester: FocusRequester,
    onClick: () -> Unit,
    fontSize: Int,
    focusLeft: FocusRequester? = null,
    focusRight: FocusRequester? = null,
    focusUp: FocusRequester? = null,
    focusDown: FocusRequester? = null,
    primary: Boolean = false,
    enabled: Boolean = true,
    onFocused: () -> Unit = {},
    onDpadLeft: (() -> Boolean)? = null,
    onDpadRight: (() -> Boolean)? = null
) {
    // A disabled control still takes focus and keeps its neighbours, so D-pad navigation can pass
    // through it; it is only dimmed to 35% alpha.
    TvFocusableBox(
        onClick = {
            if (enabled) {
                // Clicks are dropped while disabled rather than removing the control from focus.
                onClick()
            }
        },
        // Outside TV mode the control keeps a minimum touch size.
        modifier = Modifier
            .size(if (LocalConfiguration.current.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION) size else size.coerceAtLeast(44.dp))
            .graphicsLayer { alpha = if (enabled) 1f else 0.35f },
        focusedScale = if (primary) 1.07f else 1.055f,
        cornerRadius = size / 2,
        focusedBorderColor = Color.White,
        border = if (primary) UltraColors.red else Color(0x66FFFFFF),
        containerColor = if (primary) UltraColors.red else Color(0x9A090B10),
        focusRequester = requester,
        focusLeft = focusLeft,
        focusRight = focusRight,
        focusUp = focusUp,
        focusDown = focusDown,
        onDpadLeft = onDpadLeft,
        onDpadRight = onDpadRight,
        onFocusChange = onFocused
    ) { focused ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(if (focused && !primary) Color(0x66FF1744) else Color.Transparent),
            contentAlignment = Alignment.Center
        ) {
            // The circle has a fixed size, so the label is capped at two lines.
            UltraText(label, fontSize = fontSize, color = Color.White, bold = true, maxLines = 2)
        }
    }
}
