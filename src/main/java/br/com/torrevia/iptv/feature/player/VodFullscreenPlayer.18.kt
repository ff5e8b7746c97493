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

    val scale = rememberUltraScale()
}

/* ─── Settings panel tabs ─── */

private sealed class PanelTab { data object Audio : PanelTab(); data object Subtitles : PanelTab(); data object Speed : PanelTab(); data object Episodes : PanelTab() }

/* ─── Settings Panel ─── */

@Composable
private fun SettingsPanelContent(
    player: Player,
    firstRequester: FocusRequester,
    scale: Float,
    onInteract: () -> Unit,
) {
    val speeds = listOf(0.75f, 1f, 1.25f, 1.5f, 2f)
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top) {
        // toInt truncates before the floor applies: at scale 0.8 the size is 14 * 0.8 = 11.2,
        // which becomes 11 and is then raised to 12.
        UltraText("Velocidade de reprodução", sizeSp = (14f * scale).toInt().coerceAtLeast(12), color = UltraColors.muted, bold = true)
        Spacer(Modifier.height((10f * scale).dp))
        // The player's reported speed is matched with a 0.01 tolerance rather than ==, so a float
        // such as 1.25 that comes back slightly off still marks its row as selected.
        speeds.forEachIndexed { index, speed ->
            val selected = abs(player.playbackParameters.speed - speed) < 0.01f
            // Only 1f is shown as "Normal"; the others use Float.toString, so 2f reads "2.0x" and
            // 1.25f reads "1.25x".
            val label = if (speed == 1f) "Normal" else "${speed}x"
            // Only the first row (0.75x) takes firstRequester, so focusing the panel lands at the
            // top of the list.
            SpeedOptionRow(label, selected, if (index == 0) firstRequester else null, scale) {
                // The speed is set on the player directly, and onInteract runs after it.
                player.setPlaybackSpeed(speed); onInteract()
            }
        }
    }
}

@Composable
private fun SpeedOptionRow(label: String, selected: Boolean, requester: FocusRequester?, scale: Float, onClick: () -> Unit) {
    // The selected row is marked only by the trailing check mark; focus alone decides the color
    // and bold weight.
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

/* ─── Next Episode Prompt ─── */

@Composable
private fun NextEpisodePrompt(
    countdown: Int,
    title: String,
    scale: Float,
    onPlay: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .width((330f * scale).dp)
            .clip(RoundedCornerShape((18f * scale).dp))
            .background(Color(0xE30B0E13))
            .border(1.dp, Color(0x44FFFFFF), RoundedCornerShape((18f * scale).dp))
            .padding((18f * scale).dp)
    ) {
        // The countdown value is shown exactly as passed, with no clamping at zero.
        UltraText("Próximo episódio em $countdown", sizeSp = (15f * scale).toInt().coerceAtLeast(12), bold = true)
        // A blank title drops both the spacer and the line, so no empty gap is left under the
        // countdown.
        if (title.isNotBlank()) {
            Spacer(Modifier.height((5f * scale).dp))
            UltraText(title, sizeSp = (12f * scale).toInt().coerceAtLeast(10), color = UltraColors.muted, maxLines = 1)
        }
        Spacer(Modifier.height((12f * scale).dp))
        // Positional: focused scale, corner radius, content color, then the two red accent colors
        TvFocusableBox(
            onPlay,
            Modifier.fillMaxWidth().height((44f * scale).dp),
            1.03f,
            (22f * scale).dp,
            Color.White,
            UltraColors.red,
            UltraColors.red,
        ) { _ ->
            Icon(Icons.Rounded.PlayArrow, contentDescription = null, tint = Color.White, modifier = Modifier.size((20f * scale).dp))
        }
    }
}
