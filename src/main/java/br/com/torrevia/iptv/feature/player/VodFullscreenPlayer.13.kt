/*
 * Draws the fullscreen VOD seek bar and the side panel that opens over the player. The seek row
 * collects the player's position as state and draws a grey track, a red fill and a white knob, all
 * placed by one clamped fraction. The panel is a dialog anchored to the right edge that lists
 * episodes, audio and subtitle tracks, or info, depending on the `VodOverlayPanel` value. After
 * the dialog's first frame, the panel moves focus to the first row of the active list. Choosing a
 * row calls `onInteract`, then acts on the player or the episode callback, then closes the panel.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.Player
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.ui.theme.UltraColors
import kotlin.ranges.coerceIn

@Composable
private fun RowScope.SeekControl(
    player: Player,
    retry: PlaybackRetryController,
    scale: Float
) {
    val position by player.position().collectAsState(0L)
    // A duration of zero or less falls back to the current position, and the floor of 1 prevents a
    // division by zero. For example, with an unknown duration at position 0, the duration is 1 and
    // the fraction is 0. At position 30000 the duration becomes 30000 and the bar shows full.
    // Keying `remember` on position re-reads `player.duration` on every position update.
    val duration = remember(player, position) { player.duration.takeIf { it > 0L } ?: position.coerceAtLeast(1L) }
    // For example, position 45000 of 90000 gives 0.5. The clamp keeps the fill and knob inside the
    // track if the position runs past the duration.
    val fraction = (position.toFloat() / duration.toFloat()).coerceIn(0f, 1f)
    val knob = (20f * scale).dp
    val barHeight = (12f * scale).dp
    Text(formatClock(position).toString(), color = Color.White, style = MaterialTheme.typography.labelLarge)
    Spacer(Modifier.width((12f * scale).dp))
    // Weight 1 gives the track all the row width left between the two clock texts. Each size
    // change passes the new pixel width, a fresh position value and the playing state to
    // `rememberSeekWidth`. The `seekBy` lambda captures the fraction from the latest composition.
    BoxWithConstraints(
        Modifier
            .weight(1f)
            .height((34f * scale).dp)
            .onSizeChanged { retry.rememberSeekWidth(it.width, player.position(), player.isPlaying) }
            .focusable()
            .rightAnchored { seekBy(fraction, 10_000L, 1f, player, retry) },
        Alignment.CenterStart
    ) {
        // The full-width grey track sits underneath the fill and the knob, since later children in
        // a `Box` draw on top.
        Box(
            Modifier
                .fillMaxWidth()
                .height(barHeight)
                .clip(RoundedCornerShape(999.dp))
                .background(Color(0xFF6C6D72))
        )
        // The red fill covers the fraction of the track width. On a 300dp track with a 20dp knob
        // at fraction 0.5, the fill ends at 150dp and the knob spans 140dp to 160dp, centred on
        // that end.
        Box(
            Modifier
                .fillMaxWidth(fraction)
                .height(barHeight)
                .clip(RoundedCornerShape(999.dp))
                .background(UltraColors.red)
        )
        // The knob travels over the track width minus its own size.
        Box(
            Modifier
                .offset(x = (maxWidth - knob) * fraction)
                .size(knob)
                .clip(CircleShape)
                .background(Color.White)
                .border((2f * scale).dp, UltraColors.red, CircleShape)
        )
    }
    Spacer(Modifier.width((12f * scale).dp))
    // When the duration is unknown, this shows the fallback value from above, so it matches the
    // elapsed clock.
    Text(formatClock(duration).toString(), color = Color.White, style = MaterialTheme.typography.labelLarge)
}

@Composable
private fun VodPanel(
    panel: VodOverlayPanel,
    player: Player,
    playback: PlaybackTarget,
    episodes: List<SeriesEpisodeEntity>,
    currentEpisode: SeriesEpisodeEntity?,
    details: MovieDetails?,
    categoryName: String,
    scale: Float,
    onClose: () -> Unit,
    onEpisode: (SeriesEpisodeEntity) -> Unit,
    onInteract: () -> Unit
) {
    // For example, scale 0.5 gives 260dp, which is raised to 380dp, and scale 1.2 gives 624dp,
    // which is cut to 560dp.
    val panelWidth = (520f * scale).dp.coerceIn(380.dp, 560.dp)
    // A new requester is made whenever the panel kind or the playback key changes, and this also
    // restarts the focus effect below.
    val firstRequester = remember(panel, playback.key) { FocusRequester() }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        LaunchedEffect(firstRequester) {
            // Waiting one frame lets the `LazyColumn` compose and attach its first row before
            // focus is requested.
            withFrameNanos { }
            // No row holds the requester when the active list is empty.
            runCatching { firstRequester.requestFocus() }
        }
        Row(Modifier.fillMaxSize()) {
            // This weighted box takes all the width the panel does not use, which pushes the panel
            // to the right edge. It hands `onClose` to `rightAnchored` with `focusable` set to
            // false.
            Box(Modifier.weight(1f).rightAnchored(focusable = false, onClose))
            Column(
                Modifier
                    .width(panelWidth)
                    .fillMaxHeight()
                    .background(Color(0xFF090A13).copy(alpha = 0.985f))
                    .padding(start = (34f * scale).dp, end = (34f * scale).dp, top = (34f * scale).dp, bottom = (34f * scale).dp)
            ) {
                Box(Modifier.fillMaxWidth().height((4f * scale).dp).background(UltraColors.red))
                Spacer(Modifier.height((30f * scale).dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(panel.title, color = Color.White, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.White.copy(alpha = 0.08f))
                            .rightAnchored { onClose() }
                            .padding(horizontal = (18f * scale).dp, vertical = (10f * scale).dp)
                    ) {
                        Text("Fechar", color = Color.White, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(Modifier.height((22f * scale).dp))
                // The header appears only when the Episodes panel has at least one episode. The
                // season number is fixed text, whatever the episode data holds.
                if (panel == VodOverlayPanel.Episodes && episodes.isNotEmpty()) {
                    Text("Temporada 1 · ${episodes.size} episódios", color = UltraColors.muted, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height((12f * scale).dp))
                }
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy((10f * scale).dp),
                    contentPadding = PaddingValues(bottom = (34f * scale).dp)
                ) {
                    // Every section gets an empty list unless its panel kind matches, so only the
                    // matching rows are composed. The first episode row holds the focus requester.
                    // A null `currentEpisode` leaves no row selected.
                    itemsIndexed(if (panel == VodOverlayPanel.Episodes) episodes else emptyList()) { index, episode ->
                        OverlayChoiceRow(
                            label = "${index + 1}. ${episode.title}",
                            selected = episode.id == currentEpisode?.id,
                            scale = scale,
                            modifier = if (index == 0) Modifier.focusRequester(firstRequester) else Modifier,
                            onClick = { onInteract(); onEpisode(episode); onClose() }
                        )
                    }
                    // The row index is passed to `selectAudioTrack`. A row is marked selected when
                    // its label matches the selected track label, so rows with the same label are
                    // all marked. The first audio row holds the requester.
                    itemsIndexed(if (panel == VodOverlayPanel.Tracks) player.audioTracks else emptyList()) { index, label ->
                        OverlayChoiceRow(
                            label = label,
                            selected = label == player.selectedAudioTrack,
                            scale = scale,
                            modifier = if (index == 0) Modifier.focusRequester(firstRequester) else Modifier,
                            onClick = { onInteract(); player.selectAudioTrack(index); onClose() }
                        )
                    }
                    // Subtitle rows never hold the requester, so initial focus in the Tracks panel
                    // falls on the first audio row.
                    itemsIndexed(if (panel == VodOverlayPanel.Tracks) player.subtitleTracks else emptyList()) { index, label ->
                        OverlayChoiceRow(
                            label = label,
                            selected = label == player.selectedSubtitleTrack,
                            scale = scale,
                            onClick = { onInteract(); player.selectSubtitleTrack(index); onClose() }
                        )
                    }
                    // The info item is composed for every panel kind. It is expanded and takes the
                    // requester only in the Info panel, so in other panels it follows the list
                    // rows.
                    item {
                        VodOverlayInfoPanel(
                            playback = playback,
                            details = details,
                            categoryName = categoryName,
                            expanded = panel == VodOverlayPanel.Info,
                            scale = scale,
                            modifier = if (panel == VodOverlayPanel.Info) Modifier.focusRequester(firstRequester) else Modifier
                        )
                    }
                }
            }
        }
    }
}
