package br.com.torrevia.iptv.feature.player

import android.content.res.Configuration
import android.os.SystemClock
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.network.SeekPreviewManifestDto
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.ui.components.PlayerBufferingOverlay
import br.com.torrevia.iptv.ui.components.PlayerFailureOverlay
import br.com.torrevia.iptv.ui.components.PlayerPane
import kotlin.math.ceil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

@Composable
fun VodFullscreenPlayer(
    catalog: CatalogRepository,
    provisioning: IptvProvisioning,
    playerManager: PlayerManager,
    playback: PlaybackTarget,
    onClose: () -> Unit,
    onPlaybackFinished: (PlaybackTarget) -> Unit
) {
    val isTv = (LocalConfiguration.current.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    val player = playerManager.player
    val scope = rememberCoroutineScope()
    val playerBuffering by playerManager.buffering.collectAsState()
    val playerFailure by playerManager.failure.collectAsState()
    val recoveryMessage by playerManager.recoveryMessage.collectAsState()
    // State keyed to playback.key starts fresh for each target. interactionTick, playerReady and
    // playbackEndedTick outlive a change of target.
    val controlsVisible = remember(playback.key) { mutableStateOf(false) }
    val titleOnlyVisible = remember(playback.key) { mutableStateOf(false) }
    val panel = remember(playback.key) { mutableStateOf(VodOverlayPanel.NONE) }
    val interactionTick = remember { mutableIntStateOf(0) }
    val positionMs = remember(playback.key) { mutableLongStateOf(player.currentPosition.coerceAtLeast(0L)) }
    val durationMs = remember(playback.key) { mutableLongStateOf(validDuration(player.duration)) }
    val isPlaying = remember(playback.key) { mutableStateOf(player.isPlaying) }
    val playRequested = remember(playback.key) { mutableStateOf(player.playWhenReady) }
    // Not keyed to the target; the effect on target change refreshes it from the player.
    val playerReady = remember { mutableStateOf(player.playbackState == Player.STATE_READY) }
    val pendingSeekMs = remember(playback.key) { mutableStateOf<Long?>(null) }
    val seekBarFocusLock = remember(playback.key) { mutableStateOf(false) }
    val rootSeekDirection = remember(playback.key) { mutableIntStateOf(0) }
    val rootSeekHoldStartedAt = remember(playback.key) { mutableLongStateOf(0L) }
    val rootSeekLastEventAt = remember(playback.key) { mutableLongStateOf(0L) }
    val rootSeekLastAppliedAt = remember(playback.key) { mutableLongStateOf(0L) }
    val resumeAfterSeek = remember(playback.key) { mutableStateOf(false) }
    val seekPreviewManifest = remember(playback.key) { mutableStateOf<SeekPreviewManifestDto?>(null) }
    val distributedPlayerView = remember(playback.key) { mutableStateOf<PlayerView?>(null) }
    val playbackEndedTick = remember { mutableIntStateOf(0) }
    val handlingPlaybackEnd = remember(playback.key) { mutableStateOf(false) }
    val closingVod = remember(playback.key) { mutableStateOf(false) }
    // Controls are allowed only without a failure, and once the player is ready, buffering,
    // already showing controls or holding a pending seek.
    val canShowPlayerControls = playerFailure == null &&
        (playerReady.value || playerBuffering || controlsVisible.value || pendingSeekMs.value != null)
    val hiddenRequester = remember { FocusRequester() }
    val backRequester = remember { FocusRequester() }
    val settingsRequester = remember { FocusRequester() }
    val previousRequester = remember { FocusRequester() }
    val playRequester = remember { FocusRequester() }
    val nextRequester = remember { FocusRequester() }
    val seekRequester = remember { FocusRequester() }
    val episodesRequester = remember { FocusRequester() }
    val infoRequester = remember { FocusRequester() }
    val resumeCaptureJob = remember(playback.key) { mutableStateOf<Job?>(null) }

    val seriesId = playback.seriesId
    // Keyed only on seriesId. The lookup runs for episodes only, and a failed lookup yields null.
    val seriesItemState = produceState<CatalogItemEntity?>(initialValue = null, seriesId) {
        value = if (playback.type == "episode" && !playback.seriesId.isBlank()) {
            runCatching { catalog.findById("series", playback.seriesId) }.getOrNull()
        } else {
            null
        }
    }
    val seriesItem by seriesItemState
    // Reloaded when the series item or the provisioning version changes. A missing item or a
    // failed load gives an empty list.
    val seriesEpisodesState = produceState<List<SeriesEpisodeEntity>>(
        initialValue = emptyList(),
        seriesItem?.key,
        provisioning.version
    ) {
        val item = seriesItemState.value
        val episodes = if (item != null) {
            runCatching { catalog.seriesEpisodes(provisioning, item) }.getOrDefault(emptyList())
        } else {
            null
        }
        value = episodes ?: emptyList()
    }
    val seriesEpisodes by seriesEpisodesState
    val orderedEpisodes = remember(seriesEpisodes) {
        // Sorted by season and then by episode number, so the previous and next episodes follow
        // that order.
        seriesEpisodes.sortedWith(
            compareBy<SeriesEpisodeEntity> { it.seasonNumber }.thenBy { it.episodeNumber }
        )
    }
    // The result is -1 when no episode matches by id or key, and then currentEpisode is null.
    val currentEpisodeIndex = remember(orderedEpisodes, playback.contentId, playback.key) {
        orderedEpisodes.indexOfFirst { episode -> episode.id == playback.contentId || episode.key == playback.key }
    }
    val currentEpisode = orderedEpisodes.getOrNull(currentEpisodeIndex)
    val previousEpisode = orderedEpisodes.getOrNull(currentEpisodeIndex - 1)
    val nextEpisode = orderedEpisodes.getOrNull(currentEpisodeIndex + 1)
    val infoBundleState = produceState<Pair<MovieDetails?, String>>(
        initialValue = null to "",
        playback.key,
        seriesItem?.key
    ) {
        // Episodes take their details from the series item. Movies are looked up by contentId. A
        // failed category lookup gives "".
        val type = if (playback.type == "episode") "series" else "movie"
        val item = if (type == "series") {
            seriesItemState.value
        } else {
            runCatching { catalog.findById("movie", playback.contentId) }.getOrNull()
        }
        val details = if (item == null) {
            null
        } else if (type != "series") {
            runCatching { catalog.movieDetails(provisioning, item) }.getOrNull()
        } else {
            runCatching { catalog.seriesDetails(provisioning, item) }.getOrNull()
        }
        val categoryName = runCatching { catalog.categoryName(type, playback.categoryId) }.getOrDefault("")
        value = details to categoryName
    }
    val infoBundle by infoBundleState

    // Mirrors the player's state into the composable state while this target is shown.
    DisposableEffect(player, playback.key) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying.value = playing
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                playRequested.value = playWhenReady
            }

            // Each state change also refreshes duration and position. STATE_ENDED bumps the tick
            // that drives end-of-playback handling.
            override fun onPlaybackStateChanged(playbackState: Int) {
                playerReady.value = playbackState == Player.STATE_READY
                durationMs.longValue = validDuration(player.duration)
                positionMs.longValue = player.currentPosition.coerceAtLeast(0L)
                if (playbackState == Player.STATE_ENDED) {
                    playbackEndedTick.intValue++
                }
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }

    LaunchedEffect(playbackEndedTick.intValue) {
        // The tick starts at 0 and is not keyed to the target, so it only grows. The flag is keyed
        // to the target, so each target handles its end once even if STATE_ENDED fires again.
        if (playbackEndedTick.intValue <= 0 || handlingPlaybackEnd.value) {
            return@LaunchedEffect
        }
        handlingPlaybackEnd.value = true
        // The preview pipeline is cancelled before moving to the next episode or leaving, so it
        // stops capturing for a target that has finished.
        cancelPreviewPipeline(playback, "playback_ended")
        if (playback.type == "episode") {
            val next = nextEpisode
            if (next != null) {
                Log.i("VodLifecycle", "ENDED action=next_episode nextS=${next.seasonNumber} nextE=${next.episodeNumber}")
                startEpisode(
                    provisioning, playback, scope, seriesItemState, catalog, playerManager, playerReady,
                    controlsVisible, titleOnlyVisible, panel, canShowPlayerControls, distributedPlayerView,
                    interactionTick, playRequester, next, false
                )
            } else {
                Log.i("VodLifecycle", "ENDED action=return_series_details")
                onPlaybackFinished(playback)
            }
        } else {
            Log.i("VodLifecycle", "ENDED action=return_movie_details")
            onPlaybackFinished(playback)
        }
    }

    // Runs when the target changes or the player leaves composition.
    DisposableEffect(playback.key) {
        onDispose { cancelPreviewPipeline(playback, "dispose") }
    }

    LaunchedEffect(playback.key) {
        val saved = runCatching { catalog.progress(playback.key) }.getOrNull()
        Log.i(
            "VodLifecycle",
            "RESUME_OPEN savedMs=${saved?.positionMs ?: 0L} durationMs=${saved?.durationMs ?: 0L} completed=${saved?.completed == true}"
        )
    }

    // Polls the seek preview manifest until it is ready, failed or disabled.
    LaunchedEffect(playback.key, playback.contentId, playback.containerExt) {
        // This effect also restarts when contentId or containerExt change under the same key, so
        // the old manifest is dropped first.
        seekPreviewManifest.value = null
        while (true) {
            val duration = validDuration(player.duration)
            val position = player.currentPosition.coerceAtLeast(0L)
            val response = catalog.seekPreview(playback, duration, position)
            if (response == null) {
                delay(5_000L)
            } else {
                val manifest = response.manifest
                // The manifest is published only when it has frames, so an empty response never
                // replaces one that already works.
                val hasUsableClassic = manifest?.spriteUrls?.isNotEmpty() == true
                val hasUsableDistributed = manifest?.distributedReadyFrames?.isNotEmpty() == true
                if (hasUsableClassic || hasUsableDistributed) {
                    seekPreviewManifest.value = manifest
                }
                // A "ready" status without usable frames keeps polling. Polling stops on ready
                // with frames, "failed" or "disabled".
                if ((response.status == "ready" && (hasUsableClassic || hasUsableDistributed)) ||
                    response.status == "failed" ||
                    response.status == "disabled"
                ) {
                    return@LaunchedEffect
                }
                // The server's retry hint is clamped to 3 to 15 s, e.g. 500 ms becomes 3 000 and
                // 60 000 becomes 15 000.
                delay(response.retryAfterMs.coerceIn(3_000L, 15_000L))
            }
        }
    }

    // Captures preview frames for 5 s slots claimed from the distributed preview service.
    LaunchedEffect(playback.key, distributedPlayerView.value) {
        // Capturing waits until PlayerPane has handed over its PlayerView.
        val view = distributedPlayerView.value ?: return@LaunchedEffect
        var lastHandledSlot = -1L
        var nextClaimAt = 0L
        while (true) {
            delay(250L)
            if (!player.isPlaying || player.playbackState != Player.STATE_READY) continue
            val durationNow = validDuration(player.duration)
            val positionNow = player.currentPosition.coerceAtLeast(0L)
            if (durationNow <= 0L || positionNow >= durationNow) continue
            // Slots are 5 s wide and the slot number is the preview frame index, e.g. position
            // 12_345 ms gives slot 2.
            val slot = positionNow / 5000L
            val frameIndex = slot.toInt()
            if (slot == lastHandledSlot) continue
            // A frame that is already in the manifest is marked handled without asking the server
            // for a claim.
            if (seekPreviewManifest.value?.distributedReadyFrames?.contains(frameIndex) == true) {
                lastHandledSlot = slot
                continue
            }
            // Checks local queue capacity before making a network claim.
            if (!DistributedPreviewQueue.hasCapacity(catalog, playback, positionNow)) continue
            val now = SystemClock.elapsedRealtime()
            if (now < nextClaimAt) continue
            val claim = catalog.distributedPreviewClaim(playback, durationNow, positionNow)
            // A failed or refused claim backs off for 2 s.
            if (claim == null || !claim.ok) {
                nextClaimAt = now + 2000L
                continue
            }
            val coverage = claim.coverage
            if (coverage != null &&
                (coverage.spriteUrls.isNotEmpty() || coverage.distributedReadyFrames.isNotEmpty())
            ) {
                seekPreviewManifest.value = coverage
            }
            if (!claim.enabled || claim.paused) {
                // The slot is not marked handled while previews are disabled or paused, so it is
                // claimed again after 2 to 15 s.
                nextClaimAt = now + claim.retryAfterMs.coerceIn(2000L, 15000L)
                Log.d("VodPreview", "CLAIM_SKIP slot=$frameIndex paused=${claim.paused} enabled=${claim.enabled}")
                continue
            }
            if (claim.alreadyReady || claim.complete ||
                claim.coverage?.distributedReadyFrames?.contains(frameIndex) == true
            ) {
                lastHandledSlot = slot
                Log.d("VodPreview", "CLAIM_READY slot=$frameIndex")
                continue
            }
            // The server may hand out a lease for a different frame than the current slot, or none
            // at all; either way nothing is captured and the next claim waits 1 to 8 s.
            if (!claim.needed || claim.leaseToken.isBlank() || claim.frameIndex != frameIndex) {
                nextClaimAt = now + claim.retryAfterMs.coerceIn(1000L, 8000L)
                Log.d("VodPreview", "CLAIM_NOT_NEEDED slot=$frameIndex busy=${claim.busy}")
                continue
            }
            val jpeg = DistributedPreviewCapture.captureJpeg(view)
            if (jpeg == null) {
                nextClaimAt = now + 1000L
                continue
            }
            // Capturing can take a while, so the player is checked again: it must still be playing
            // in the same 5 s slot, or the JPEG would not match the claimed frame. The slot is
            // marked handled only when the enqueue succeeds, so a refused frame is tried again.
            if (player.currentPosition / 5000L == slot &&
                player.isPlaying &&
                player.playbackState == Player.STATE_READY &&
                DistributedPreviewQueue.enqueueClaimed(
                    catalog, playback, durationNow, positionNow, jpeg, claim.leaseToken, claim.frameIndex
                )
            ) {
                lastHandledSlot = slot
                Log.d("VodPreview", "CAPTURE_320 slot=$frameIndex bytes=${jpeg.size}")
            }
        }
    }

    LaunchedEffect(playback.key) {
        while (true) {
            delay(30_000L)
            val runtime = Runtime.getRuntime()
            // Converts bytes to MiB (1 048 576 bytes).
            val heapUsed = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L
            val heapTotal = runtime.totalMemory() / 1048576L
            Log.i(
                "VodPerf",
                "heapUsedMb=$heapUsed heapTotalMb=$heapTotal previewPending=${DistributedPreviewQueue.pendingCount(playback)}"
            )
        }
    }

    // Polls position and duration, faster while the controls or a panel are visible.
    LaunchedEffect(player, playback.key) {
        while (true) {
            // While a seek is pending, the pending target is shown instead of the player position,
            // so the bar does not jump back before the commit.
            positionMs.longValue = pendingSeekMs.value ?: player.currentPosition.coerceAtLeast(0L)
            durationMs.longValue = validDuration(player.duration)
            isPlaying.value = player.isPlaying
            val lowFrequency = !controlsVisible.value && panel.value == VodOverlayPanel.NONE
            // Polls every 2 s while nothing is on screen, and every 250 ms while the controls or a
            // panel are shown.
            delay(if (lowFrequency) 2000L else 250L)
        }
    }

    // Debounces seeking. Each new pending value restarts this effect, and the seek is committed
    // only once the value has stayed the same for 2 s.
    LaunchedEffect(pendingSeekMs.value) {
        val target = pendingSeekMs.value ?: return@LaunchedEffect
        delay(2_000L)
        if (pendingSeekMs.value == target) {
            commitPendingSeek(player, pendingSeekMs, durationMs, positionMs, resumeAfterSeek)
        }
    }

    LaunchedEffect(
        controlsVisible.value,
        interactionTick.intValue,
        isPlaying.value,
        canShowPlayerControls,
        panel.value,
        pendingSeekMs.value
    ) {
        // Auto-hide runs only while playing with no panel and no pending seek. Any change to these
        // keys, including an interaction tick, restarts the 4 s timer.
        if (!canShowPlayerControls || !controlsVisible.value || !isPlaying.value ||
            panel.value != VodOverlayPanel.NONE || pendingSeekMs.value != null
        ) {
            return@LaunchedEffect
        }
        delay(4_000L)
        controlsVisible.value = false
    }

    // On a new target the title is shown only if the player is already ready.
    LaunchedEffect(playback.key) {
        playerReady.value = player.playbackState == Player.STATE_READY
        controlsVisible.value = false
        titleOnlyVisible.value = playerReady.value
        panel.value = VodOverlayPanel.NONE
    }

    // Waits two frames so the hidden focus box, which is composed only while the controls are
    // hidden, is attached before it asks for focus. runCatching covers a requester that is still
    // unattached, since requestFocus throws then.
    LaunchedEffect(canShowPlayerControls, playback.key) {
        if (!canShowPlayerControls) {
            return@LaunchedEffect
        }
        controlsVisible.value = false
        titleOnlyVisible.value = true
        distributedPlayerView.value?.clearFocus()
        withFrameNanos { }
        withFrameNanos { }
        runCatching { hiddenRequester.requestFocus() }
    }

    // The title alone hides after 3.5 s, unless the controls have taken over.
    LaunchedEffect(titleOnlyVisible.value, controlsVisible.value, playback.key) {
        if (titleOnlyVisible.value && !controlsVisible.value) {
            delay(3_500L)
            titleOnlyVisible.value = false
        }
    }

    // Whenever the controls hide with no panel open, focus goes back to the hidden box, so the
    // next key press wakes the controls.
    LaunchedEffect(controlsVisible.value, canShowPlayerControls, panel.value) {
        if (canShowPlayerControls && !controlsVisible.value && panel.value == VodOverlayPanel.NONE) {
            distributedPlayerView.value?.clearFocus()
            withFrameNanos { }
            runCatching { hiddenRequester.requestFocus() }
        }
    }

    // Back closes an open panel first, then hides the controls, and only then closes the player.
    BackHandler(enabled = true) {
        when {
            panel.value != VodOverlayPanel.NONE -> {
                panel.value = VodOverlayPanel.NONE
                showControlsAndFocusPlay(
                    canShowPlayerControls, scope, distributedPlayerView, titleOnlyVisible, controlsVisible,
                    interactionTick, playRequester
                )
            }
            controlsVisible.value -> controlsVisible.value = false
            else -> closeVod(
                playback, player, scope, closingVod, seekBarFocusLock, rootSeekDirection, rootSeekHoldStartedAt,
                rootSeekLastEventAt, rootSeekLastAppliedAt, pendingSeekMs, resumeAfterSeek, resumeCaptureJob,
                onClose, catalog, distributedPlayerView
            )
        }
    }

    val position = positionMs.longValue
    val duration = durationMs.longValue
    val remainingMs = (duration - position).coerceAtLeast(0L)
    // Shown only when a next episode exists and 1 to 10 s remain, e.g. 9_200 ms gives ceil(9.2) =
    // 10 and 400 ms gives 1.
    val nextCountdown = if (nextEpisode != null && duration > 0L && remainingMs in 1L..10_000L) {
        ceil(remainingMs / 1_000.0).toInt().coerceIn(1, 10)
    } else {
        null
    }
    // No insets on TV; on other devices the surface stays clear of system bars and cutouts.
    val surfaceInsets = if (isTv) {
        WindowInsets(left = 0, top = 0, right = 0, bottom = 0)
    } else {
        WindowInsets.safeDrawing
    }
    val surfaceModifier = Modifier
        .fillMaxSize()
        .windowInsetsPadding(surfaceInsets)
        .background(Color.Black)
        .pointerInput(canShowPlayerControls, controlsVisible.value) {
            detectTapGestures(onTap = {
                if (canShowPlayerControls) {
                    showControlsAndFocusPlay(
                        canShowPlayerControls, scope, distributedPlayerView, titleOnlyVisible, controlsVisible,
                        interactionTick, playRequester
                    )
                }
            })
        }
        .onPreviewKeyEvent { event ->
            // Any key press while the controls are up postpones their auto-hide.
            if (event.type == KeyEventType.KeyDown && controlsVisible.value) {
                interactionTick.intValue++
            }
            false
        }

    Box(modifier = surfaceModifier, contentAlignment = Alignment.TopStart) {
        PlayerPane(
            player,
            Modifier.fillMaxSize(),
            false,
            false,
            true,
            true,
            false,
            { _: Int ->
                if (canShowPlayerControls && !controlsVisible.value) {
                    showControlsAndFocusPlay(
                        canShowPlayerControls, scope, distributedPlayerView, titleOnlyVisible, controlsVisible,
                        interactionTick, playRequester
                    )
                    true
                } else {
                    false
                }
            },
            { view: PlayerView -> distributedPlayerView.value = view },
            {
                if (canShowPlayerControls && panel.value == VodOverlayPanel.NONE) {
                    showControlsAndFocusPlay(
                        canShowPlayerControls, scope, distributedPlayerView, titleOnlyVisible, controlsVisible,
                        interactionTick, playRequester
                    )
                }
            }
        )
        PlayerFailureOverlay(
            playerFailure,
            { playerManager.retry() },
            {
                closeVod(
                    playback, player, scope, closingVod, seekBarFocusLock, rootSeekDirection, rootSeekHoldStartedAt,
                    rootSeekLastEventAt, rootSeekLastAppliedAt, pendingSeekMs, resumeAfterSeek, resumeCaptureJob,
                    onClose, catalog, distributedPlayerView
                )
            }
        )
        PlayerBufferingOverlay(
            playerFailure == null && (playerBuffering || !playerReady.value) && pendingSeekMs.value == null,
            Modifier,
            if (!recoveryMessage.isBlank() && playerBuffering) {
                recoveryMessage
            } else if (playback.type == "episode") {
                "Carregando epis\u00f3dio..."
            } else {
                "Carregando filme..."
            }
        )
        AnimatedVisibility(
            visible = canShowPlayerControls && !controlsVisible.value && titleOnlyVisible.value &&
                panel.value == VodOverlayPanel.NONE,
            enter = EnterTransition.None,
            exit = ExitTransition.None
        ) {
            VodTitleOverlay(isTv = isTv, playback = playback)
        }
        // Exists only while the controls are hidden. It consumes the KeyDown, so the first press
        // only wakes the controls and does not act on them.
        if (canShowPlayerControls && !controlsVisible.value) {
            // Invisible focus target that wakes the controls on tap or key press.
            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(canShowPlayerControls) {
                        detectTapGestures(onTap = {
                            showControlsAndFocusPlay(
                                canShowPlayerControls, scope, distributedPlayerView, titleOnlyVisible,
                                controlsVisible, interactionTick, playRequester
                            )
                        })
                    }
                    .focusRequester(hiddenRequester)
                    .onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown) {
                            showControlsAndFocusPlay(
                                canShowPlayerControls, scope, distributedPlayerView, titleOnlyVisible,
                                controlsVisible, interactionTick, playRequester
                            )
                            true
                        } else {
                            false
                        }
                    }
                    .focusable()
            )
        }
        AnimatedVisibility(
            visible = canShowPlayerControls && controlsVisible.value,
            enter = EnterTransition.None,
            exit = ExitTransition.None
        ) {
            VodControlsOverlay(
                isTv = isTv,
                nextCountdown = nextCountdown,
                player = player,
                playback = playback,
                orderedEpisodes = orderedEpisodes,
                currentEpisode = currentEpisode,
                panel = panel,
                titleOnlyVisible = titleOnlyVisible,
                controlsVisible = controlsVisible,
                seriesItem = seriesItemState,
                provisioning = provisioning,
                scope = scope,
                catalog = catalog,
                playerManager = playerManager,
                canShowPlayerControls = canShowPlayerControls,
                distributedPlayerView = distributedPlayerView,
                previousRequester = previousRequester,
                playRequester = playRequester,
                backRequester = backRequester,
                closingVod = closingVod,
                seekBarFocusLock = seekBarFocusLock,
                rootSeekDirection = rootSeekDirection,
                rootSeekHoldStartedAt = rootSeekHoldStartedAt,
                rootSeekLastEventAt = rootSeekLastEventAt,
                rootSeekLastAppliedAt = rootSeekLastAppliedAt,
                pendingSeekMs = pendingSeekMs,
                resumeAfterSeek = resumeAfterSeek,
                resumeCaptureJob = resumeCaptureJob,
                onClose = onClose,
                settingsRequester = settingsRequester,
                interactionTick = interactionTick,
                previousEpisode = previousEpisode,
                seekRequester = seekRequester,
                nextRequester = nextRequester,
                durationMs = durationMs,
                positionMs = positionMs,
                nextEpisode = nextEpisode,
                playerReady = playerReady,
                playRequested = playRequested,
                episodesRequester = episodesRequester,
                infoRequester = infoRequester,
                seekPreviewManifest = seekPreviewManifest,
                infoBundle = infoBundleState
            )
        }
    }
}
