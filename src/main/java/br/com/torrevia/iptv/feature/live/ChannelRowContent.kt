/*
 * Draws one live-channel row with the logo, the title, an optional now-playing line and a heart
 * for favorites. An instance holds the data for a single channel: the EPG map, the favorite keys
 * and whether this is the current channel. The caller invokes it as a composable extension on
 * BoxScope and passes whether the row has focus.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors
import coil.compose.AsyncImage

internal class ChannelRowContent(
    private val epgByChannel: Map<String, EpgNow>,
    private val channel: CatalogItemEntity,
    private val favoriteKeys: Set<String>,
    private val isCurrent: Boolean,
) {
    @Composable
    operator fun BoxScope.invoke(focused: Boolean) {
        // The EPG lookup uses the channel key; when there is no entry, the subtitle line is left
        // out entirely.
        val epg = epgByChannel[channel.key]
        Row(
            Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AsyncImage(
                channel.poster,
                channel.title,
                Modifier.width(34.dp).height(34.dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.width(9.dp))
            // The weight gives the text column all the leftover width, so the heart is pushed to
            // the right edge.
            Column(Modifier.weight(1f)) {
                // The title is highlighted when the row has focus or when this is the channel now
                // playing.
                UltraText(
                    channel.title,
                    size = 12,
                    color = Color.White,
                    focused = isCurrent || focused,
                    maxLines = 1,
                )
                if (epg != null) {
                    // Blank parts are dropped before joining with two spaces, so a blank title
                    // leaves just the time label with no trailing gap.
                    UltraText(
                        listOf(epg.timeLabel, epg.title)
                            .filter { it.isNotBlank() }
                            .joinToString("  "),
                        size = 9,
                        color = Color(0xFFD4D7DE),
                        maxLines = 1,
                    )
                }
            }
            // The heart and its spacer appear only when the channel key is in the favorites set.
            if (favoriteKeys.contains(channel.key)) {
                Spacer(Modifier.width(7.dp))
                UltraText("♥", size = 17, color = UltraColors.red, focused = true, maxLines = 1)
            }
        }
    }
}
