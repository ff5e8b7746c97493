package br.com.torrevia.iptv.feature.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.ui.components.UltraText
import kotlinx.coroutines.CoroutineScope
import kotlin.math.min

@Composable
private fun AnimatedVisibilityScope.fullscreenTitleLayer(
    isTv: Boolean,
    playback: PlaybackTarget,
) {
    // BoxWithConstraints supplies the maxWidth and maxHeight that the title scaling reads.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) { fullscreenTitleContent(isTv, playback) }
}

@Composable
private fun BoxWithConstraintsScope.fullscreenTitleContent(
    isTv: Boolean,
    playback: PlaybackTarget,
) {
    // Scale relative to a reference layout size (1920x1080 on TV, 960x540 otherwise).
    val uiScale = if (isTv) {
        // On a 1280x720 dp TV layout, both ratios are 0.667, which is raised to the 0.72 minimum.
        // Scaling by the smaller ratio keeps the overlay inside both dimensions.
        min(maxWidth.value / 1920f, maxHeight.value / 1080f).coerceIn(0.72f, 1.12f)
    } else {
        // On an 800x400 dp layout, the ratios are 0.833 and 0.741. The smaller one, 0.741, is used
        // as is because it falls inside 0.45 to 0.80.
        min(maxWidth.value / 960f, maxHeight.value / 540f).coerceIn(0.45f, 0.80f)
    }
    fun scaledDp(value: Float): Dp = Dp(value * uiScale)
    // Font sizes never drop below 76% of the base size, so they shrink less than spacing does.
    // With a scale of 0.45, a base of 26 gives 11 before the floor and 19 after it. The TV minimum
    // scale of 0.72 is also below 0.76, so the floor can apply on TV too.
    fun scaledFontSize(value: Int): Int = (value * uiScale).toInt().coerceAtLeast((value * 0.76f).toInt())

    val topCardWidth = minOf(
        scaledDp(760f),
        (maxWidth - scaledDp(200f)).coerceAtLeast(100.dp),
    )

    // Modifier order matters here. The outer padding insets the translucent card from the screen
    // edge, and the second padding sits inside the background. The width caps the content at 820
    // scaled dp, or at the screen width minus 100 scaled dp, but never below 100 dp.
    Column(
        modifier = Modifier
            .align(Alignment.TopStart)
            .padding(start = scaledDp(42f), top = scaledDp(30f))
            .background(Color(0x72000000), RoundedCornerShape(scaledDp(10f)))
            .padding(horizontal = scaledDp(16f), vertical = scaledDp(10f))
            .width(
                minOf(
                    scaledDp(820f),
                    (maxWidth - scaledDp(100f)).coerceAtLeast(100.dp)
                )
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Episodes with a blank series title fall back to the episode title, so the heading is
        // never empty.
        UltraText(
            text = if (playback.type == "episode" && !playback.seriesTitle.isBlank()) playback.seriesTitle else playback.title,
            fontSize = scaledFontSize(26),
            bold = true,
            maxLines = 1,
        )

        if (playback.type == "episode") {
            Spacer(modifier = Modifier.height(scaledDp(4f)))
            // Season 3, episode 7 renders as "T03 E07". Numbers with three or more digits are not
            // truncated.
            UltraText(
                text = "T${playback.seasonNumber.toString().padStart(2, '0')} E${playback.episodeNumber.toString().padStart(2, '0')}  •  ${playback.title}",
                fontSize = scaledFontSize(14),
                color = Color(0xFFE1E1E1),
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun AnimatedVisibilityScope.fullscreenControlsLayer(
    isTv: Boolean,
    nextCountdown: Int?,
    player: ExoPlayer,
    playback: PlaybackTarget,
    orderedEpisodes: List<SeriesEpisodeEntity>,
    currentEpisode: SeriesEpisodeEntity?,
    panel: MutableState<*>,
    titleOnlyVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    seriesItem: State<*>,
    provisioning: IptvProvisioning?,
    scope: CoroutineScope,
    catalog: CatalogRepository,
    playerManager: PlayerManager,
    canShowPlayerControls: Boolean,
    distributedPlayerView: MutableState<*>,
    previousRequester: FocusRequester,
    playRequester: FocusRequester,
    backRequester: FocusRequester,
    closingVod: MutableState<Boolean>,
    seekBarFocusLock: MutableState<Boolean>,
    rootSeekDirection: MutableIntState,
    rootSeekHoldStartedAt: MutableLongState,
    rootSeekLastEventAt: MutableLongState,
    rootSeekLastAppliedAt: MutableLongState,
    pendingSeekMs: MutableState<*>,
    resumeAfterSeek: MutableState<Boolean>,
    resumeCaptureJob: MutableState<*>,
    onClose: () -> Unit,
    settingsRequester: FocusRequester,
    interactionTick: MutableIntState,
    previousEpisode: SeriesEpisodeEntity?,
    seekRequester: FocusRequester,
    nextRequester: FocusRequester,
    durationMs: MutableLongState,
    positionMs: MutableLongState,
    nextEpisode: SeriesEpisodeEntity?,
    playerReady: MutableState<Boolean>,
    playRequested: MutableState<Boolean>,
    episodesRequester: FocusRequester,
    infoRequester: FocusRequester,
    seekPreviewManifest: MutableState<*>,
    infoBundle: State<*>,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        fullscreenControlsContent(isTv, nextCountdown, player, playback, orderedEpisodes, currentEpisode, panel, titleOnlyVisible, controlsVisible, seriesItem, provisioning, scope, catalog, playerManager, canShowPlayerControls, distributedPlayerView, previousRequester, playRequester, backRequester, closingVod, seekBarFocusLock, rootSeekDirection, rootSeekHoldStartedAt, rootSeekLastEventAt, rootSeekLastAppliedAt, pendingSeekMs, resumeAfterSeek, resumeCaptureJob, onClose, settingsRequester, interactionTick, previousEpisode, seekRequester, nextRequester, durationMs, positionMs, nextEpisode, playerReady, playRequested, episodesRequester, infoRequester, seekPreviewManifest, infoBundle)
    }
}
