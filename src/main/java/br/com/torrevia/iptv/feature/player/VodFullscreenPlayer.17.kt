package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

@Composable
private fun InfoPanelContent(
    playback: PlaybackTarget,
    currentEpisode: SeriesEpisodeEntity?,
    details: MovieDetails?,
    categoryName: String,
    scale: Float
) {
    // Episodes are headed by their series title when one is known
    val title = if (playback.type == "episode" && playback.seriesTitle.isNotBlank()) playback.seriesTitle else playback.title
    // Episode plot wins only when non-blank. Otherwise the movie plot is used, even if it is
    // blank, and the blank case is replaced at display time below.
    val synopsis = currentEpisode?.plot?.takeIf { it.isNotBlank() } ?: details?.plot ?: ""
    // Only non-blank parts are joined. For example, year "2021", blank duration and category
    // "Drama" give "2021 • Drama". If all three are blank the result is "", and the meta block
    // below is skipped.
    val meta = listOfNotNull(
        details?.year?.takeIf { it.isNotBlank() },
        details?.duration?.takeIf { it.isNotBlank() },
        categoryName.takeIf { it.isNotBlank() }
    ).joinToString(" • ")

    // Vertical scroll keeps a 12-line synopsis reachable when the panel is shorter than its
    // content.
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Scaled sizes are truncated by toInt, then floored. For example, scale 0.7 gives 16.8,
        // then 16, then the floor 19.
        UltraText(
            title,
            fontSize = (24f * scale).toInt().coerceAtLeast(19),
            bold = true,
            lines = 2
        )
        // Uses the same type check as the title, so the season/episode line appears only for
        // episodes.
        if (playback.type == "episode") {
            Spacer(Modifier.height((6f * scale).dp))
            UltraText(
                "Temporada ${playback.seasonNumber} • Episódio ${playback.episodeNumber}",
                fontSize = (14f * scale).toInt().coerceAtLeast(12),
                color = UltraColors.muted
            )
        }
        if (meta.isNotBlank()) {
            Spacer(Modifier.height((10f * scale).dp))
            UltraText(
                meta,
                fontSize = (13f * scale).toInt().coerceAtLeast(11),
                color = UltraColors.muted,
                lines = 2
            )
        }
        Spacer(Modifier.height((22f * scale).dp))
        UltraText(
            "Sinopse",
            fontSize = (15f * scale).toInt().coerceAtLeast(12),
            bold = true
        )
        Spacer(Modifier.height((7f * scale).dp))
        UltraText(
            text = synopsis.ifBlank { "Sinopse não disponível." },
            fontSize = (14f * scale).toInt().coerceAtLeast(12),
            color = Color(0xFFE1E1E1),
            lines = 12
        )
    }
}

@Composable
private fun SpeedOptionRow(
    label: String,
    selected: Boolean,
    requester: FocusRequester,
    scale: Float,
    onClick: () -> Unit
) {
    // A selected row keeps a red idle border, so it stays marked even when not focused.
    TvFocusableBox(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height((52f * scale).dp)
            .padding(bottom = (6f * scale).dp),
        focusScale = 1.02f,
        corner = (12f * scale).dp,
        focusedBorderColor = UltraColors.red,
        idleBorderColor = if (selected) UltraColors.red else Color(0x28FFFFFF),
        containerColor = if (selected) Color(0x553D0B18) else Color(0x9913171E),
        padding = PaddingValues(horizontal = (14f * scale).dp),
        initialFocusRequester = requester
    ) { _ ->
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            UltraText(
                label,
                fontSize = (15f * scale).toInt().coerceAtLeast(12),
                bold = selected,
                lines = 1
            )
            // The weighted spacer pushes the checkmark to the row's far end.
            Spacer(Modifier.weight(1f))
            if (selected) {
                // The checkmark size is fixed and does not follow scale.
                UltraText("✓", fontSize = 16, color = UltraColors.red, bold = true)
            }
        }
    }
}
