package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

// Side panel of the fullscreen VOD player: title bar with a close button, followed by
// the content of the selected panel.
@Composable
private fun VodPanel(
    panel: VodOverlayPanel,
    firstRequester: FocusRequester,
    panelWidth: Dp,
    scale: Float,
    episodes: List<SeriesEpisodeEntity>,
    currentEpisode: SeriesEpisodeEntity?,
    onEpisode: (SeriesEpisodeEntity) -> Unit,
    playback: PlaybackTarget,
    details: MovieDetails?,
    categoryName: String,
    player: Player?,
    onInteract: () -> Unit,
    onClose: () -> Unit,
) {
    // Re-runs on every panel change so each panel opens with focus on its first control.
    // requestFocus throws if no node is bound to the requester, which happens for NONE, so
    // runCatching lets the panel open without focus instead of crashing.
    LaunchedEffect(panel) {
        runCatching { firstRequester.requestFocus() }
    }

    // Full-screen scrim, ARGB black at alpha 0x33 (about 20%), dims the video behind the panel.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x33000000)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Panel is pinned to the right edge at a fixed width, and its padding scales with the
        // layout.
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .width(panelWidth)
                .background(Color(0xEE090B10))
                .padding(horizontal = (26f * scale).dp, vertical = (28f * scale).dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Title size follows the scale but never drops below 18. For example, scale 0.7
                // gives 15.4, truncated to 15 and raised to 18, while scale 1.5 gives 33.
                UltraText(panelTitle(panel), size = (scale * 22f).toInt().coerceAtLeast(18), bold = true)
                Spacer(Modifier.weight(1f))
                TvFocusableBox(
                    onClick = onClose,
                    modifier = Modifier
                        .size((42f * scale).dp)
                        .then(
                            // The close button takes the initial focus when the panel has nothing else to focus.
                            if (panel == VodOverlayPanel.INFO || (panel == VodOverlayPanel.EPISODES && episodes.isEmpty())) {
                                // For a non-empty EPISODES list and for SETTINGS, firstRequester
                                // goes to the content below instead, so the close button does not
                                // compete for initial focus.
                                Modifier.focusRequester(firstRequester)
                            } else {
                                Modifier
                            }
                        ),
                    focusedScale = 1.05f,
                    shape = (21f * scale).dp,
                    focusedBackground = UltraColors.red,
                    focusedBorder = Color(0x55FFFFFF),
                    background = Color(0x88151820),
                ) {
                    // Glyph size stays fixed at 18 while the button itself scales.
                    UltraText(
                        "✕",
                        size = 18,
                        bold = true,
                    )
                }
            }

            Spacer(Modifier.height((scale * 22f).dp))

            when (panel) {
                VodOverlayPanel.EPISODES -> EpisodePanelContent(
                    episodes = episodes,
                    currentEpisode = currentEpisode,
                    firstRequester = firstRequester,
                    scale = scale,
                    onEpisode = onEpisode,
                )
                VodOverlayPanel.INFO -> InfoPanelContent(
                    playback = playback,
                    currentEpisode = currentEpisode,
                    details = details,
                    categoryName = categoryName,
                    scale = scale,
                )
                VodOverlayPanel.SETTINGS -> SettingsPanelContent(
                    player = player,
                    firstRequester = firstRequester,
                    scale = scale,
                    onInteract = onInteract,
                )
                // Only the title bar is shown, and nothing binds firstRequester.
                VodOverlayPanel.NONE -> Unit
            }
        }
    }
}
