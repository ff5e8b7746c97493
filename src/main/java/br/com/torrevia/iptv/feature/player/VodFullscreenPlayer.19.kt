/*
 * Renders a prompt offering the next episode: a title, the countdown value as a bare number, and a
 * focusable button whose click runs onPlay. The caller supplies and updates the countdown, and
 * nothing here changes it.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText

/**
 * Font sizes multiply a base size by scale and truncate to Int, so a scale of 1.5 gives title 18,
 * countdown 27 and label 21.
 */
@Composable
private fun NextEpisodePrompt(
    countdown: Int,
    title: String,
    scale: Float,
    onPlay: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Padding comes before widthIn, so the 18 dp end gap sits outside the 260–360 dp width clamp.
    Column(
        modifier = modifier
            .padding(bottom = 18.dp, end = 18.dp)
            .widthIn(min = 260.dp, max = 360.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        UltraText(
            text = title,
            fontSize = (12f * scale).toInt()
        )
        // Unlike the button label, the title and countdown have no minimum size, so a scale of 0.5
        // gives sizes 6 and 9.
        UltraText(
            text = countdown.toString(),
            fontSize = (18f * scale).toInt()
        )
        TvFocusableBox(
            onClick = onPlay,
            modifier = Modifier.fillMaxWidth()
        ) { _ ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // Label size follows the UI scale but never drops below 12.
                UltraText(
                    text = "Assistir agora",
                    fontSize = (14f * scale).toInt().coerceAtLeast(12),
                    bold = true
                )
            }
        }
    }
}
