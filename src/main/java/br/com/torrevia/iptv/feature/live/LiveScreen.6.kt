package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

@Composable
private fun EpgBlock(
    heading: String,
    program: EpgNow,
    titleColor: Color,
    bodyColor: Color,
    maxDescriptionLines: Int,
) {
    UltraText(heading, size = 11, color = UltraColors.muted, bold = true)
    Spacer(Modifier.height(4.dp))
    // Blank parts are dropped before joining, so a missing time gives just "News" instead of "
    // News". With both present, "20:00" and "News" give "20:00  News".
    UltraText(listOf(program.timeLabel, program.title).filter { it.isNotBlank() }.joinToString("  "), size = 12, color = titleColor, bold = true, maxLines = 2)
    // The spacer sits inside the check so an empty description leaves no trailing gap.
    if (program.description.isNotBlank()) {
        Spacer(Modifier.height(4.dp))
        UltraText(program.description, size = 10, color = bodyColor, maxLines = maxDescriptionLines)
    }
}

@Composable
private fun UpcomingEpgRow(program: EpgNow) {
    // The top byte, 0x33, is alpha, so the row is a translucent tint over whatever is behind it.
    Column(Modifier.fillMaxWidth().background(Color(0x3311141C)).padding(horizontal = 10.dp, vertical = 8.dp)) {
        UltraText(program.timeLabel, size = 10, color = UltraColors.red, bold = true)
        Spacer(Modifier.height(2.dp))
        UltraText(program.title, size = 11, color = Color.White, bold = true, maxLines = 1)
        if (program.description.isNotBlank()) {
            Spacer(Modifier.height(2.dp))
            UltraText(program.description, size = 9, color = UltraColors.muted, maxLines = 2)
        }
    }
}
