/*
 * A fullscreen video-on-demand player composable takes the player, titles, audio and subtitle
 * track choices, series seasons, a next-episode countdown and callbacks, and reads a size factor
 * from rememberUltraScale. A sealed PanelTab lists four settings tabs: audio, subtitles, speed and
 * episodes. SpeedOptionRow draws one speed choice, and each of its sizes is a base value
 * multiplied by that factor.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast

/**
 * State comes in as parameters and user actions go out through the on* lambdas, so the caller
 * keeps the selected track, season, episode and speed.
 */
@Composable
fun VodFullscreenPlayer(
    player: Player,
    title: String,
    subtitle: String,
    aspectMode: Int,
    backdropUrl: String?,
    onBack: () -> Unit,
    onTogglePlay: () -> Unit,
    onCycleAspect: () -> Unit,
    onCyclePlaybackSpeed: () -> Unit,
    playbackSpeedLabel: String,
    onSelectAudioTrack: (AudioTrack?) -> Unit,
    audioTracks: List<AudioTrack>,
    selectedAudioTrackIndex: Int,
    selectedSubtitleTrackIndex: Int,
    onSelectSubtitleTrack: (Int) -> Unit,
    seasons: List<VodSeasonVO>,
    selectedSeriesSeasonNumber: Int,
    selectedSeriesEpisodeId: String?,
    nextEpisodeCountdown: Int,
    nextEpisodeTitle: String,
    onSelectSeriesSeason: (Int) -> Unit,
    onSelectSeriesEpisode: (SeriesEpisodeVO) -> Unit,
    onPlayNextEpisodeNow: () -> Unit,
    settingsVersionTick: Long,
    nowMs: Long,
    modifier: Modifier = Modifier,
) {

    // The factor comes from rememberUltraScale and is the kind of value SpeedOptionRow takes as
    // scale.
    val scale = rememberUltraScale()
}

/* ─── Settings panel tabs ─── */

private sealed class PanelTab { data object Audio : PanelTab(); data object Subtitles : PanelTab(); data object Speed : PanelTab(); data object Episodes : PanelTab() }

/**
 * Text size is 12 times scale, truncated to Int and raised to at least 10, so scale 0.75 gives 9,
 * then 10sp, while the row height becomes 24dp; a selected row shows its label followed by " ✓".
 */
@Composable
private fun SpeedOptionRow(label: String, selected: Boolean, requester: FocusRequester?, scale: Float, onClick: () -> Unit) {
    // When focused, the box turns red with a red border and grows by 4 percent, and the label
    // turns white and bold; otherwise the label is muted.
    TvFocusableBox(
        onClick = onClick,
        modifier = Modifier.padding(bottom = (6f * scale).dp),
        focusedScale = 1.04f, buttonHeight = (32f * scale).dp,
        shape = RoundedCornerShape((8f * scale).dp),
        focusBackground = UltraColors.red, focusContentColor = Color.White, focusedBorderColor = UltraColors.red,
    ) { focused ->
        UltraText(if (selected) "$label ✓" else label, sizeSp = (12f * scale).toInt().coerceAtLeast(10), color = if (focused) Color.White else UltraColors.muted, bold = focused)
    }
}
