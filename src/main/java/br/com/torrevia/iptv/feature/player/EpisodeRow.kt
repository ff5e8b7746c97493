/*
 * Draws one episode entry as a row with a cropped poster thumbnail, a gap and the title shown
 * through UltraText. Every size and the font scale with scale. The selected highlight comes from
 * the flag fixed at construction, so changing it takes a new instance.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.ui.components.UltraText

import coil.compose.AsyncImage

internal class EpisodeRow(
    private val episode: SeriesEpisodeEntity,
    private val scale: Float,
    private val selected: Boolean,
) {
    @Composable
    operator fun invoke(scope: BoxScope, focused: Boolean) {
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The thumbnail box is fixed at 106 by 60 dp before scaling, and Crop fills it and
            // trims the excess, so the poster's shape does not alter the row layout.
            AsyncImage(
                model = episode.poster,
                contentDescription = null,
                modifier = Modifier
                    .width(106.dp * scale)
                    .height(60.dp * scale)
                    .clip(RoundedCornerShape(6.dp)),
                contentScale = ContentScale.Crop,
            )
            Spacer(modifier = Modifier.width(12.dp * scale))
            // A blank title falls back to the episode number. The font size truncates 14 × scale
            // to an Int and then floors it at 12. At scale 0.8 that is 11.2, then 11, then 12. At
            // scale 1.5 it is 21.
            UltraText(
                text = episode.title.ifBlank { "Episódio ${episode.episodeNumber}" },
                fontSizeSp = (14 * scale).toInt().coerceAtLeast(12),
                isSelected = selected,
                maxLines = 2,
            )
        }
    }
}
