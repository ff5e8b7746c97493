/*
 * Draws one season tab as centred text labelled with its season number, highlighted when that
 * number equals the shared selectedSeason state.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import br.com.torrevia.iptv.ui.components.UltraText

internal class SeasonTabBox(
    private val season: Int,
    private val scale: Float,
    private val selectedSeason: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: BoxScope, focused: Boolean) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // Reading selectedSeason.intValue during composition makes the tab recompose whenever
            // SeasonSelectAction writes a new season. The font uses the same rule as episode rows:
            // 14 × scale, floored at 12.
            UltraText(
                text = "Temporada $season",
                fontSizeSp = (14 * scale).toInt().coerceAtLeast(12),
                isSelected = season == selectedSeason.intValue,
            )
        }
    }
}
