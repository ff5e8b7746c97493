package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.network.SeekPreviewManifestDto
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.ui.components.UltraText
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope

/**
 * Draws the fullscreen VOD overlay: the top bar, center transport, seek bar, action pills,
 * next-episode prompt and side panel. It needs the BoxWithConstraintsScope receiver for maxWidth,
 * maxHeight and align(). In episode mode it adds previous/next buttons and the Episodes pill, and
 * the left/right seek shortcuts move off the play button.
 */
@Composable
fun BoxWithConstraintsScope.VodFullscreenBoxContent(
    isTv: Boolean,
    nextCountdown: Int?,
    player: ExoPlayer,
    playback: PlaybackTarget,
    orderedEpisodes: List<SeriesEpisodeEntity>,
    currentEpisode: SeriesEpisodeEntity?,
    panelState: MutableState<VodOverlayPanel>,
    titleOnlyVisibleState: MutableState<Boolean>,
    controlsVisibleState: MutableState<Boolean>,
    seriesItemState: State<TvChannelEntity?>,
    provisioning: IptvProvisioning,
    scope: CoroutineScope,
    catalog: CatalogRepository,
    playerManager: PlayerManager,
    canShowPlayerControls: Boolean,
    distributedPlayerViewState: MutableState<DistributedPlayerView?>,
    previousRequester: FocusRequester,
    playRequester: FocusRequester,
    backRequester: FocusRequester,
    closingVodState: MutableState<Boolean>,
    seekBarFocusLockState: MutableState<Boolean>,
    rootSeekDirectionState: MutableIntState,
    rootSeekHoldStartedAtState: MutableLongState,
    rootSeekLastEventAtState: MutableLongState,
    rootSeekLastAppliedAtState: MutableLongState,
    pendingSeekMsState: MutableState<Long?>,
    resumeAfterSeekState: MutableState<Boolean>,
    resumeCaptureJobState: MutableState<kotlinx.coroutines.Job?>,
    onClose: () -> Unit,
    settingsRequester: FocusRequester,
    interactionTickState: MutableIntState,
    previousEpisode: SeriesEpisodeEntity?,
    seekRequester: FocusRequester,
    nextRequester: FocusRequester,
    durationMsState: MutableLongState,
    positionMsState: MutableLongState,
    nextEpisode: SeriesEpisodeEntity?,
    playerReadyState: MutableState<Boolean>,
    playRequestedState: MutableState<Boolean>,
    episodesRequester: FocusRequester,
    infoRequester: FocusRequester,
    seekPreviewManifestState: MutableState<SeekPreviewManifestDto?>,
    infoBundleState: State<Pair<MovieDetails?, String?>>
) {
    // The same state object as rootSeekDirectionState under another name. Writes through either
    // reach both closeVod and resetRootSeek.
    val panelSeekDirection = rootSeekDirectionState
    val stageWidth = maxWidth
    val stageHeight = maxHeight
    // Fits a 1920x1080 design on TV or a 960x540 design on phones by the tighter axis, then
    // clamps. For example, a 1280x720 dp TV stage gives min(0.667, 0.667), which is clamped up to
    // 0.72, and an 800x360 phone gives min(0.833, 0.667) = 0.667.
    val uiScale = if (isTv) {
        minOf(stageWidth.value / 1920f, stageHeight.value / 1080f).coerceIn(0.72f, 1.12f)
    } else {
        minOf(stageWidth.value / 960f, stageHeight.value / 540f).coerceIn(0.45f, 0.80f)
    }
    // Every size and font below goes through uiScale, so the layout keeps its proportions within
    // the clamp range.
    fun Float.scaledDp(): Dp = Dp(this * uiScale)
    // Font sizes are rounded to whole units, so 26 at scale 0.72 is 18.72 and becomes 19.
    fun Int.scaledFontSize(): Int = (this * uiScale).roundToInt()

    // This call has no matching local signature, so it resolves to the top-level closeVod taking
    // these named arguments. It does not recurse. The same applies to the local revealEpisodes and
    // revealInfo below.
    fun closeVod() {
        closeVod(
            playback = playback, player = player, scope = scope, closingVodState = closingVodState, seekBarFocusLockState = seekBarFocusLockState,
            panelSeekDirection = panelSeekDirection, rootSeekHoldStartedAtState = rootSeekHoldStartedAtState, rootSeekLastEventAtState = rootSeekLastEventAtState,
            rootSeekLastAppliedAtState = rootSeekLastAppliedAtState, pendingSeekMsState = pendingSeekMsState, resumeAfterSeekState = resumeAfterSeekState,
            resumeCaptureJobState = resumeCaptureJobState, onClose = onClose, catalog = catalog, distributedPlayerViewState = distributedPlayerViewState
        )
    }

    fun playPrevious() {
        // The previous button stays composed but disabled when previousEpisode is null. The early
        // return keeps a click from doing anything.
        val previous = previousEpisode ?: return
        playPreviousEpisode(
            episode = previous, provisioning = provisioning, playback = playback, scope = scope, seriesItemState = seriesItemState,
            catalog = catalog, playerManager = playerManager, playerReadyState = playerReadyState, 
            controlsVisibleState = controlsVisibleState, titleOnlyVisibleState = titleOnlyVisibleState, panelState = panelState,
            canShowPlayerControls = canShowPlayerControls, distributedPlayerViewState = distributedPlayerViewState,
            interactionTickState = interactionTickState, playRequester = playRequester
        )
    }

    fun playNext() {
        val next = nextEpisode ?: return
        playNextEpisode(
            episode = next, provisioning = provisioning, playback = playback, scope = scope, seriesItemState = seriesItemState,
            catalog = catalog, playerManager = playerManager, playerReadyState = playerReadyState, 
            controlsVisibleState = controlsVisibleState, titleOnlyVisibleState = titleOnlyVisibleState, panelState = panelState,
            canShowPlayerControls = canShowPlayerControls, distributedPlayerViewState = distributedPlayerViewState,
            interactionTickState = interactionTickState, playRequester = playRequester
        )
    }

    // Unlike playNext, this passes nextEpisode even when it is null, so onCountdownEnd receives
    // the null case.
    fun handleCountdownEnd() {
        onCountdownEnd(
            episode = nextEpisode, provisioning = provisioning, playback = playback, scope = scope, seriesItemState = seriesItemState,
            catalog = catalog, playerManager = playerManager, playerReadyState = playerReadyState, 
            controlsVisibleState = controlsVisibleState, titleOnlyVisibleState = titleOnlyVisibleState, panelState = panelState,
            canShowPlayerControls = canShowPlayerControls, distributedPlayerViewState = distributedPlayerViewState,
            interactionTickState = interactionTickState, playRequester = playRequester
        )
    }

    fun playPause() {
        togglePlayPause(player, titleOnlyVisibleState, controlsVisibleState, interactionTickState)
    }

    // Returns seekBackAction's Boolean unchanged to the play button's onSeekBack.
    fun seekBack(): Boolean {
        return seekBackAction(
            player, pendingSeekMsState, durationMsState, resumeAfterSeekState, positionMsState,
            titleOnlyVisibleState, controlsVisibleState, interactionTickState, canShowPlayerControls,
            scope, distributedPlayerViewState, seekRequester
        )
    }

    fun seekForward(): Boolean {
        return seekForwardAction(
            player, pendingSeekMsState, durationMsState, resumeAfterSeekState, positionMsState,
            titleOnlyVisibleState, controlsVisibleState, interactionTickState, canShowPlayerControls,
            scope, distributedPlayerViewState, seekRequester
        )
    }

    // seekPreviewFraction returns a function, which is built and invoked on every call.
    fun previewSeekToFraction(fraction: Float) {
        seekPreviewFraction(
            player, pendingSeekMsState, durationMsState, resumeAfterSeekState, positionMsState,
            titleOnlyVisibleState, controlsVisibleState, interactionTickState
        )(fraction)
    }

    // seekCommit also returns a function, which is invoked immediately.
    fun commitSeekRequest() {
        seekCommit(
            player, pendingSeekMsState, durationMsState, positionMsState, resumeAfterSeekState
        )()
    }

    fun onSeekToFraction(fraction: Float) {
        onSeekFraction(
            durationMsState, player, pendingSeekMsState, resumeAfterSeekState, positionMsState,
            titleOnlyVisibleState, controlsVisibleState, interactionTickState, fraction
        )
    }

    fun handlePanelAction(episode: SeriesEpisodeEntity) {
        onVodPanelAction(
            episode = episode, provisioning = provisioning, playback = playback, scope = scope, seriesItemState = seriesItemState,
            catalog = catalog, playerManager = playerManager, playerReadyState = playerReadyState, 
            controlsVisibleState = controlsVisibleState, titleOnlyVisibleState = titleOnlyVisibleState, panelState = panelState,
            canShowPlayerControls = canShowPlayerControls, distributedPlayerViewState = distributedPlayerViewState,
            interactionTickState = interactionTickState, playRequester = playRequester
        )
    }

    // Runs when focus leaves the seek bar. It clears the seek focus lock and the hold and repeat
    // timing, so the next hold starts fresh.
    fun resetSeekState() {
        resetRootSeek(
            seekBarFocusLockState, panelSeekDirection, rootSeekHoldStartedAtState, rootSeekLastEventAtState, rootSeekLastAppliedAtState
        )
    }

    // Each reveal helper builds its lambda and invokes it at once. They all share the title-only,
    // controls-visible and interaction-tick states.
    fun revealTransport() {
        revealControls(titleOnlyVisibleState, controlsVisibleState, interactionTickState)()
    }
    fun revealSettings() {
        revealControlsSettings(titleOnlyVisibleState, controlsVisibleState, interactionTickState)()
    }
    fun revealPrevious() {
        revealControlsPrevious(titleOnlyVisibleState, controlsVisibleState, interactionTickState)()
    }
    fun revealPlay() {
        revealControlsPlayPause(titleOnlyVisibleState, controlsVisibleState, interactionTickState)()
    }
    fun revealNext() {
        revealControlsNext(titleOnlyVisibleState, controlsVisibleState, interactionTickState)()
    }
    fun revealProgress() {
        revealControlsProgress(titleOnlyVisibleState, controlsVisibleState, interactionTickState)()
    }
    fun revealEpisodes() {
        revealEpisodes(titleOnlyVisibleState, controlsVisibleState, interactionTickState)()
    }
    fun revealInfo() {
        revealInfo(titleOnlyVisibleState, controlsVisibleState, interactionTickState)()
    }
    fun revealPanel() {
        revealControlsPanel(titleOnlyVisibleState, controlsVisibleState, interactionTickState)()
    }

    // Clearing the panel before revealing the transport puts the regular controls back on screen.
    // The settings button also calls this, so it closes any open panel.
    fun dismissPanel() {
        panelState.value = VodOverlayPanel.NONE
        revealTransport()
    }

    // Gradient overlays — same on TV and phone
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    0f          to Color(0xB8000000),
                    0.22f       to Color(0x3A000000),
                    0.5f        to Color(0x38000000),
                    0.74f       to Color(0x4A000000),
                    1f          to Color(0xC7000000)
                )
            )
    )

    // The gradient Box comes first, so it is drawn beneath every control added after it.
    Row(
        modifier = Modifier
            .align(Alignment.TopStart)
            .padding(start = 42f.scaledDp(), top = 30f.scaledDp()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        val topCircleSize = 52f.scaledDp()
        // The previous button exists only for episodes, so for other types the Down key goes to
        // play.
        val previousOrPlayTarget = if (playback.type == "episode") previousRequester else playRequester
        CircleControl(
            label = "←",
            size = topCircleSize,
            requester = backRequester,
            onClick = { closeVod() },
            fontSize = 24.scaledFontSize(),
            rightTarget = settingsRequester,
            downTarget = previousOrPlayTarget,
            onFocus = { revealTransport() }
        )
        Spacer(Modifier.width(16f.scaledDp()))
        // Title width: at most 760 scaled dp, never below 100 dp.
        val titleWidth = minOf(760f.scaledDp(), (maxWidth - 200f.scaledDp()).coerceAtLeast(100.dp))
        Column(
            modifier = Modifier.width(titleWidth),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // For episodes, the series name is the header and the episode title moves to the
            // subtitle line. A blank series title falls back to playback.title.
            val headerTitle = if (playback.type == "episode" && playback.seriesTitle.isNotBlank()) {
                playback.seriesTitle
            } else {
                playback.title
            }
            UltraText(
                text = headerTitle,
                fontSize = 26.scaledFontSize(),
                bold = true,
                maxLines = 1
            )
            if (playback.type == "episode") {
                Spacer(Modifier.height(4f.scaledDp()))
                // Season and episode are zero-padded to two digits, for example "T01 E05".
                // padStart never truncates, so 100 stays "100".
                UltraText(
                    text = "T${playback.seasonNumber.toString().padStart(2, '0')} E${playback.episodeNumber.toString().padStart(2, '0')}  •  ${playback.title}",
                    fontSize = 14.scaledFontSize(),
                    color = Color(0xFFE1E1E1),
                    maxLines = 1
                )
            }
        }
    }

    Row(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(top = 30f.scaledDp(), end = 42f.scaledDp()),
        horizontalArrangement = Arrangement.spacedBy(10f.scaledDp()),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Cancel on the right keeps focus from leaving the top-right corner.
        CircleControl(
            label = "⚙",
            size = 46f.scaledDp(),
            requester = settingsRequester,
            onClick = { dismissPanel() },
            fontSize = 18.scaledFontSize(),
            leftTarget = backRequester,
            rightTarget = FocusRequester.Cancel,
            upTarget = null,
            downTarget = playRequester,
            onFocus = { revealSettings() }
        )
    }

    Row(
        modifier = Modifier.align(Alignment.Center),
        horizontalArrangement = Arrangement.spacedBy(32f.scaledDp()),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Composed only for episodes. Other focus targets check the same type before pointing
        // here.
        if (playback.type == "episode") {
            CircleControl(
                label = "⏮",
                size = 62f.scaledDp(),
                requester = previousRequester,
                onClick = { playPrevious() },
                fontSize = 21.scaledFontSize(),
                leftTarget = null,
                rightTarget = playRequester,
                upTarget = backRequester,
                downTarget = seekRequester,
                isEnabled = previousEpisode != null,
                onFocus = { revealPrevious() }
            )
        }
        // The label follows playRequestedState rather than the player itself, so it flips when
        // play is requested, before playback starts.
        CircleControl(
            label = if (playRequestedState.value) "❚❚" else "▶",
            size = 98f.scaledDp(),
            requester = playRequester,
            onClick = { playPause() },
            fontSize = (if (playRequestedState.value) 27 else 33).scaledFontSize(),
            leftTarget = if (playback.type == "episode") previousRequester else null,
            rightTarget = if (playback.type == "episode") nextRequester else null,
            upTarget = settingsRequester,
            downTarget = seekRequester,
            isPrimary = true,
            onFocus = { revealPlay() },
            onSeekBack = if (playback.type == "episode") null else { -> seekBack() },
            onSeekForward = if (playback.type == "episode") null else { -> seekForward() }
        )

        if (playback.type == "episode") {
            CircleControl(
                label = "⏭",
                size = 62f.scaledDp(),
                requester = nextRequester,
                onClick = { playNext() },
                fontSize = 21.scaledFontSize(),
                leftTarget = playRequester,
                rightTarget = null,
                upTarget = settingsRequester,
                downTarget = seekRequester,
                isEnabled = nextEpisode != null,
                onFocus = { revealNext() }
            )
        }
    }

    Column(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .padding(horizontal = 42f.scaledDp(), vertical = 30f.scaledDp()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // While scrubbing, the pending seek position is shown instead of the live one. The bar
        // therefore does not jump back before the seek is committed.
        SeekControl(
            positionMs = pendingSeekMsState.value ?: positionMsState.longValue,
            durationMs = durationMsState.longValue,
            seekRequester = seekRequester,
            playRequester = playRequester,
            downTarget = if (playback.type == "episode") episodesRequester else infoRequester,
            scale = uiScale,
            hasPreview = pendingSeekMsState.value != null && (seekPreviewManifestState.value?.spriteUrls?.isNotEmpty() == true || seekPreviewManifestState.value?.distributedReadyFrames?.isNotEmpty() == true),
            manifestDto = seekPreviewManifestState.value,
            onFocus = { revealProgress() },
            onFocusExit = { resetSeekState() },
            onSeekPreviewFraction = ::previewSeekToFraction,
            onSeekPreviewCommit = ::commitSeekRequest,
            onSeekToFraction = ::onSeekToFraction
        )
        Spacer(Modifier.height(18f.scaledDp()))

        // On TV the pill row is fixed width. On phones it scrolls horizontally, so the pills
        // cannot be squeezed at small scales.
        Row(
            modifier = if (isTv) Modifier.fillMaxWidth() else Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (playback.type == "episode") {
                PillControl(
                    text = "▱  Episódios",
                    requester = episodesRequester,
                    leftTarget = FocusRequester.Cancel,
                    rightTarget = infoRequester,
                    upTarget = seekRequester,
                    downTarget = null,
                    scale = uiScale,
                    onFocus = { revealEpisodes() },
                    onClick = { panelState.value = VodOverlayPanel.EPISODES; controlsVisibleState.value = true }
                )
                Spacer(Modifier.width(10f.scaledDp()))
            }
            PillControl(
                text = "ⓘ  Mais informações",
                requester = infoRequester,
                leftTarget = if (playback.type == "episode") episodesRequester else FocusRequester.Cancel,
                rightTarget = FocusRequester.Cancel,
                upTarget = seekRequester,
                downTarget = null,
                scale = uiScale,
                onFocus = { revealInfo() },
                onClick = { panelState.value = VodOverlayPanel.INFO; controlsVisibleState.value = true }
            )
            Spacer(Modifier.weight(1f))
        }
    }

    // Shown only while a countdown value exists. Play now takes the same path as the countdown
    // reaching its end.
    if (nextCountdown != null) {
        NextEpisodePrompt(
            count = nextCountdown,
            nextTitle = nextEpisode?.title.orEmpty(),
            scale = uiScale,
            onPlayNow = { handleCountdownEnd() },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 42f.scaledDp(), bottom = 132f.scaledDp())
        )
    }

    // Composed last in the Box, so the panel is drawn above all other controls.
    if (panelState.value != VodOverlayPanel.NONE) {
        VodPanel(
            panel = panelState.value,
            player = player,
            playback = playback,
            orderedEpisodes = orderedEpisodes,
            currentEpisode = currentEpisode,
            details = infoBundleState.value.first,
            rawInfo = infoBundleState.value.second,
            scale = uiScale,
            onClose = { dismissPanel() },
            onAction = ::handlePanelAction,
            onFocus = { revealPanel() }
        )
    }
}
