package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

@Composable
private fun EmptyContinueRow(modifier: Modifier = Modifier) {
    // Clip runs before background so the fill takes the same rounded corners the border draws.
    // Moving it after background leaves square fill corners showing outside the border.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(hd(18f)))
            .background(Color(0x580A121D))
            .border(hd(1f), Color(0x24FFFFFF), RoundedCornerShape(hd(18f))),
        contentAlignment = Alignment.CenterStart,
    ) {
        UltraText(
            "Os filmes e episódios que você pausar aparecerão aqui.",
            Modifier.padding(horizontal = hd(16f)),
            size = hi(13),
            color = UltraColors.muted,
        )
    }
}

@Composable
private fun EmptySideSection(text: String) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
        // Text beyond three lines is cut off, so long messages never grow the section.
        UltraText(
            text,
            size = hi(12),
            color = UltraColors.muted,
            maxLines = 3,
        )
    }
}
