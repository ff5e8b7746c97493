/*
 * Plays one movie or episode fullscreen on the shared ExoPlayer from PlayerManager. It draws a
 * title banner, transport controls, a seek bar with thumbnail previews, and side panels for
 * episodes, details and speed. VodFullscreenPlayer remembers the screen's UI state and hands the
 * same state objects to top-level helpers, so input handlers, effects and overlays all read and
 * write one set of values. A seek is staged in pendingSeekMs and sent to the player by
 * commitPendingSeek. Background effects mirror player events, poll the position, load series data
 * and preview manifests, and capture frames for claimed five-second slots; closing goes through
 * safeCloseVod.
 */
package br.com.torrevia.iptv.feature.player

import android.content.res.Configuration
import android.os.SystemClock
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.network.SeekPreviewManifestDto
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.DpadNavigation
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.core.provisioning.StreamUrlFactory
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.ui.components.PlayerBufferingOverlay
import br.com.torrevia.iptv.ui.components.PlayerFailureOverlay
import br.com.torrevia.iptv.ui.components.PlayerPane
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors
import coil.Coil
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Hosts a single playback target. onPlaybackFinished receives the target when a movie ends, or
 * when an episode ends and no later episode is known. onClose is invoked once safeCloseVod has
 * finished its resume-frame attempt. The parameters are read again on every recomposition, while
 * most remembered state is rebuilt whenever playback.key changes.
 */
@Composable
fun VodFullscreenPlayer(
    catalog: CatalogRepository,
    provisioning: IptvProvisioning,
    playerManager: PlayerManager,
    playback: PlaybackTarget,
    onClose: () -> Unit,
    onPlaybackFinished: (PlaybackTarget) -> Unit
) {
    // Compares only the UI-mode type bits against the television type. On TV the surface gets no
    // window insets, and the overlays scale against a 1920x1080 reference instead of 960x540.
    val isTv = (LocalConfiguration.current.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    // The player is owned by playerManager and is shared rather than created here. The listener
    // and polling effects key on it, so a different instance re-registers them.
    val player = playerManager.player
    // This one scope launches focus requests, episode starts and the close coroutine. Those jobs
    // belong to the composition and are cancelled when it leaves.
    val scope = rememberCoroutineScope()
    val playerBuffering by playerManager.buffering.collectAsState()
    // The State object itself is kept as well as its value, because VodFullscreenKeyHandler takes
    // the State and reads the failure when a key arrives rather than at composition time.
    val playerFailureState = playerManager.failure.collectAsState()
    val playerFailure by playerFailureState
    // A non-blank recovery message replaces the loading text in the buffering overlay, but only
    // while the player reports buffering.
    val recoveryMessage by playerManager.recoveryMessage.collectAsState()
    // State keyed on playback.key is rebuilt when a new target arrives, for example an episode
    // started by startEpisode, so overlay, seek and capture state start fresh. interactionTick,
    // playerReady and playbackEndedTick use remember without a key and carry over between targets.
    val controlsVisible = remember(playback.key) { mutableStateOf(false) }
    val titleOnlyVisible = remember(playback.key) { mutableStateOf(false) }
    // NONE means no side panel is open. Any other value hides the title banner, pauses the
    // auto-hide timer and slows position polling to 250 ms.
    val panel = remember(playback.key) { mutableStateOf(VodOverlayPanel.NONE) }
    // This counter matters only as an effect key. Bumping it restarts the four-second auto-hide
    // timer, and its actual number is never read.
    val interactionTick = remember { mutableIntStateOf(0) }
    // Seeded from the player so the bar starts at the real position rather than zero. A negative
    // position reported by the player is clamped to 0.
    val positionMs = remember(playback.key) { mutableLongStateOf(player.currentPosition.coerceAtLeast(0L)) }
    // Holds 0 whenever the player has no usable duration yet, so every consumer treats 0 as
    // unknown.
    val durationMs = remember(playback.key) { mutableLongStateOf(validDuration(player.duration)) }
    val isPlaying = remember(playback.key) { mutableStateOf(player.isPlaying) }
    // Mirrors playWhenReady rather than isPlaying. This lets the play button show pause while
    // playback is requested but the player is still buffering.
    val playRequested = remember(playback.key) { mutableStateOf(player.playWhenReady) }
    // Created without a key and seeded from the current playback state. The listener and the
    // playback.key effect below keep it in step.
    val playerReady = remember { mutableStateOf(player.playbackState == Player.STATE_READY) }
    // Null means no scrub is in progress. A value is the target being previewed: the bar shows it,
    // but the player has not been moved there yet.
    val pendingSeekMs = remember(playback.key) { mutableStateOf<Long?>(null) }
    // These five values track hold-to-seek driven from outside the seek bar. onSeekBarFocused and
    // safeCloseVod reset them through resetRootSeekHold.
    val seekBarFocusLock = remember(playback.key) { mutableStateOf(false) }
    val rootSeekDirection = remember(playback.key) { mutableIntStateOf(0) }
    val rootSeekHoldStartedAt = remember(playback.key) { mutableLongStateOf(0L) }
    val rootSeekLastEventAt = remember(playback.key) { mutableLongStateOf(0L) }
    val rootSeekLastAppliedAt = remember(playback.key) { mutableLongStateOf(0L) }
    // Records whether the player should resume when the pending seek is committed. It is captured
    // at the start of a scrub session, before the player is paused.
    val resumeAfterSeek = remember(playback.key) { mutableStateOf(false) }
    // Stays null until a manifest with at least one sprite URL or ready distributed frame arrives.
    // An empty manifest never replaces a usable one.
    val seekPreviewManifest = remember(playback.key) { mutableStateOf<SeekPreviewManifestDto?>(null) }
    // Filled by the PlayerPane view callback. It is used to capture JPEG frames and to drop native
    // focus before Compose focus is requested.
    val distributedPlayerView = remember(playback.key) { mutableStateOf<PlayerView?>(null) }
    // Counts STATE_ENDED events rather than holding a flag. Each ending gives the end effect a new
    // key, even if the previous ending was already handled.
    val playbackEndedTick = remember { mutableIntStateOf(0) }
    // Set once the end of this target has been acted on. Because it is keyed on playback.key, the
    // next episode can be handled again.
    val handlingPlaybackEnd = remember(playback.key) { mutableStateOf(false) }
    // Guards safeCloseVod against running twice for the same target, for example when Back is
    // pressed and then the failure overlay's close is tapped.
    val closingVod = remember(playback.key) { mutableStateOf(false) }
    // Controls may appear only when there is no failure and at least one of these holds: the
    // player is ready, it is buffering, the controls are already up, or a scrub is pending. During
    // the first load, with no buffering flag and no ready state, taps do nothing.
    val canShowPlayerControls = playerFailure == null &&
        (playerReady.value || playerBuffering || controlsVisible.value || pendingSeekMs.value != null)
    // Focus target of the invisible full-screen box. It holds focus while the controls are hidden
    // so that the next key press wakes them.
    val hiddenRequester = remember { FocusRequester() }
    val backRequester = remember { FocusRequester() }
    val settingsRequester = remember { FocusRequester() }
    val previousRequester = remember { FocusRequester() }
    val playRequester = remember { FocusRequester() }
    val nextRequester = remember { FocusRequester() }
    val seekRequester = remember { FocusRequester() }
    val episodesRequester = remember { FocusRequester() }
    val infoRequester = remember { FocusRequester() }
    // safeCloseVod cancels whatever job is stored here before it starts its own resume-frame
    // capture.
    val resumeCaptureJob = remember(playback.key) { mutableStateOf<Job?>(null) }

    val seriesId = playback.seriesId
    // Keyed on seriesId, so it loads once for each series. Movies, blank series ids and lookup
    // failures all yield null.
    val seriesItemState = produceState<CatalogItemEntity?>(initialValue = null, seriesId) {
        value = if (playback.type == "episode" && !playback.seriesId.isBlank()) {
            runCatching { catalog.findById("series", playback.seriesId) }.getOrNull()
        } else {
            null
        }
    }
    val seriesItem by seriesItemState
    // Reruns when the series entity resolves (its key changes from null) or when
    // provisioning.version changes.
    val seriesEpisodesState = produceState<List<SeriesEpisodeEntity>>(
        initialValue = emptyList(),
        seriesItem?.key,
        provisioning.version
    ) {
        // Reads the State rather than the delegated value, so the producer sees the series entity
        // as it stands when this run starts.
        val item = seriesItemState.value
        val episodes = if (item != null) {
            // A failed episode fetch becomes an empty list rather than an exception, and so does
            // the absence of a series item.
            runCatching { catalog.seriesEpisodes(provisioning, item) }.getOrDefault(emptyList())
        } else {
            null
        }
        value = episodes ?: emptyList()
    }
    val seriesEpisodes by seriesEpisodesState
    // Sorted by season, then by episode number. For example, S2E1, S1E3 and S1E1 become S1E1,
    // S1E3, S2E1, which is the order previous and next follow.
    val orderedEpisodes = remember(seriesEpisodes) {
        seriesEpisodes.sortedWith(
            compareBy<SeriesEpisodeEntity> { it.seasonNumber }.thenBy { it.episodeNumber }
        )
    }
    // Matches by content id or by key, whichever hits first. The result is -1 for movies, or while
    // the list is still empty.
    val currentEpisodeIndex = remember(orderedEpisodes, playback.contentId, playback.key) {
        orderedEpisodes.indexOfFirst { episode -> episode.id == playback.contentId || episode.key == playback.key }
    }
    // getOrNull tolerates the -1 index. For previousEpisode, index -1 gives getOrNull(-2), which
    // is null.
    val currentEpisode = orderedEpisodes.getOrNull(currentEpisodeIndex)
    val previousEpisode = orderedEpisodes.getOrNull(currentEpisodeIndex - 1)
    // Needs an explicit guard: with index -1, getOrNull(0) would wrongly offer the first episode
    // as next.
    val nextEpisode = if (currentEpisodeIndex >= 0) orderedEpisodes.getOrNull(currentEpisodeIndex + 1) else null
    // Pairs details with a category name. It reruns on a new target, or when the series entity
    // arrives, since episode details depend on it.
    val infoBundleState = produceState<Pair<MovieDetails?, String>>(
        initialValue = null to "",
        playback.key,
        seriesItem?.key
    ) {
        // Episodes take their details and category from the series record. Every other type is
        // looked up as a movie.
        val type = if (playback.type == "episode") "series" else "movie"
        val item = if (type == "series") {
            seriesItemState.value
        } else {
            runCatching { catalog.findById("movie", playback.contentId) }.getOrNull()
        }
        // With no item found the details stay null, but the category name is still looked up
        // below.
        val details = if (item == null) {
            null
        } else if (type != "series") {
            runCatching { catalog.movieDetails(provisioning, item) }.getOrNull()
        } else {
            runCatching { catalog.seriesDetails(provisioning, item) }.getOrNull()
        }
        // A failed category lookup becomes an empty string, which the info panel then leaves out
        // of its meta line.
        val categoryName = runCatching { catalog.categoryName(type, playback.categoryId) }.getOrDefault("")
        value = details to categoryName
    }
    val infoBundle by infoBundleState

    // Mirrors the player's state into the composable state while this target is shown.
    DisposableEffect(player, playback.key) {
        // Writes player callbacks straight into the composable's state. The 250 ms polling loop
        // covers anything these callbacks do not report.
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying.value = playing
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                playRequested.value = playWhenReady
            }

            // Each playback-state change also refreshes duration and position, so the bar jumps to
            // the right values as soon as the player becomes ready.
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
        // Removing the listener on dispose, or when the target changes, stops an old target's
        // callbacks from writing into the new target's state.
        onDispose { player.removeListener(listener) }
    }

    // Keyed on the tick, so each STATE_ENDED launches it again. The first composition also
    // launches it with tick 0, which the guard ignores.
    LaunchedEffect(playbackEndedTick.intValue) {
        if (playbackEndedTick.intValue <= 0 || handlingPlaybackEnd.value) {
            return@LaunchedEffect
        }
        // Set before any work, so a second ending for the same target does nothing.
        handlingPlaybackEnd.value = true
        // Frame capture for the finished target stops before the next episode starts or the screen
        // is left.
        cancelPreviewPipeline(playback, "playback_ended")
        if (playback.type == "episode") {
            val next = nextEpisode
            if (next != null) {
                Log.i("VodLifecycle", "ENDED action=next_episode nextS=${next.seasonNumber} nextE=${next.episodeNumber}")
                // Passes false for showControlsAfterStart, so an automatic advance starts the next
                // episode without raising the controls.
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

    // Also cancels the pipeline for the old target when playback.key changes, because onDispose
    // runs before the effect restarts.
    DisposableEffect(playback.key) {
        onDispose { cancelPreviewPipeline(playback, "dispose") }
    }

    // Only logs the saved progress when a target opens. The resume position itself is applied by
    // whoever starts playback, such as startEpisode.
    LaunchedEffect(playback.key) {
        val saved = runCatching { catalog.progress(playback.key) }.getOrNull()
        Log.i(
            "VodLifecycle",
            "RESUME_OPEN savedMs=${saved?.positionMs ?: 0L} durationMs=${saved?.durationMs ?: 0L} completed=${saved?.completed == true}"
        )
    }

    // Polls the seek preview manifest until it is ready, failed or disabled.
    LaunchedEffect(playback.key, playback.contentId, playback.containerExt) {
        // Clears the manifest first, so a new target never shows the previous title's thumbnails.
        seekPreviewManifest.value = null
        while (true) {
            val duration = validDuration(player.duration)
            val position = player.currentPosition.coerceAtLeast(0L)
            // Sends the current duration and position, which may be 0 and still unknown on the
            // first pass.
            val response = catalog.seekPreview(playback, duration, position)
            // A null response is treated as a transient failure and retried after a fixed five
            // seconds.
            if (response == null) {
                delay(5_000L)
            } else {
                val manifest = response.manifest
                // A manifest counts as usable when it has either sprite sheets or ready
                // distributed frames. Partial manifests are published while polling continues.
                val hasUsableClassic = manifest?.spriteUrls?.isNotEmpty() == true
                val hasUsableDistributed = manifest?.distributedReadyFrames?.isNotEmpty() == true
                if (hasUsableClassic || hasUsableDistributed) {
                    seekPreviewManifest.value = manifest
                }
                // Stops on failed or disabled, or on ready once usable frames exist. A status of
                // ready with no frames keeps polling.
                if ((response.status == "ready" && (hasUsableClassic || hasUsableDistributed)) ||
                    response.status == "failed" ||
                    response.status == "disabled"
                ) {
                    return@LaunchedEffect
                }
                // The server's retry hint is clamped to between 3 and 15 seconds; for example, 500
                // becomes 3,000 and 60,000 becomes 15,000.
                delay(response.retryAfterMs.coerceIn(3_000L, 15_000L))
            }
        }
    }

    // Captures preview frames for 5 s slots claimed from the distributed preview service.
    LaunchedEffect(playback.key, distributedPlayerView.value) {
        // Restarts whenever the PlayerView instance changes. With no view there is nothing to
        // capture from, so the loop does not start.
        val view = distributedPlayerView.value ?: return@LaunchedEffect
        // Local to this run: lastHandledSlot keeps the same slot from being worked twice, and
        // nextClaimAt is a back-off deadline on the elapsed-realtime clock.
        var lastHandledSlot = -1L
        var nextClaimAt = 0L
        while (true) {
            // Checks four times a second. Every skip below just waits for the next tick.
            delay(250L)
            // Capture happens only during actual playback in the ready state. Paused, buffering or
            // ended states produce no frames.
            if (!player.isPlaying || player.playbackState != Player.STATE_READY) continue
            val durationNow = validDuration(player.duration)
            val positionNow = player.currentPosition.coerceAtLeast(0L)
            // Skips while the duration is unknown, and at or past the end.
            if (durationNow <= 0L || positionNow >= durationNow) continue
            // Each slot covers five seconds of media; for example, 12,340 ms gives slot 2, which
            // is also the frame index sent to the service.
            val slot = positionNow / 5000L
            val frameIndex = slot.toInt()
            if (slot == lastHandledSlot) continue
            // If the manifest already lists this frame as ready, the slot is marked done without
            // contacting the service.
            if (seekPreviewManifest.value?.distributedReadyFrames?.contains(frameIndex) == true) {
                lastHandledSlot = slot
                continue
            }
            // Waits while DistributedPreviewQueue reports no capacity for this target at this
            // position, so frames are not captured faster than the queue takes them.
            if (!DistributedPreviewQueue.hasCapacity(catalog, playback, positionNow)) continue
            val now = SystemClock.elapsedRealtime()
            // While a back-off deadline is pending, no claim is made, but the loop keeps ticking.
            if (now < nextClaimAt) continue
            val claim = catalog.distributedPreviewClaim(playback, durationNow, positionNow)
            if (claim == null || !claim.ok) {
                // A missing or unsuccessful claim backs off for two seconds.
                nextClaimAt = now + 2000L
                continue
            }
            // Any usable coverage returned with the claim refreshes the seek-bar manifest, even if
            // this slot is not captured.
            val coverage = claim.coverage
            if (coverage != null &&
                (coverage.spriteUrls.isNotEmpty() || coverage.distributedReadyFrames.isNotEmpty())
            ) {
                seekPreviewManifest.value = coverage
            }
            // When the service is disabled or paused, the loop waits the server hint clamped to 2
            // to 15 seconds.
            if (!claim.enabled || claim.paused) {
                nextClaimAt = now + claim.retryAfterMs.coerceIn(2000L, 15000L)
                Log.d("VodPreview", "CLAIM_SKIP slot=$frameIndex paused=${claim.paused} enabled=${claim.enabled}")
                continue
            }
            // If the frame is already ready or the coverage is complete, the slot is marked done
            // so it is not claimed again.
            if (claim.alreadyReady || claim.complete ||
                claim.coverage?.distributedReadyFrames?.contains(frameIndex) == true
            ) {
                lastHandledSlot = slot
                Log.d("VodPreview", "CLAIM_READY slot=$frameIndex")
                continue
            }
            // Captures only when the claim is needed, carries a lease token and names this same
            // frame. Otherwise it backs off for 1 to 8 seconds.
            if (!claim.needed || claim.leaseToken.isBlank() || claim.frameIndex != frameIndex) {
                nextClaimAt = now + claim.retryAfterMs.coerceIn(1000L, 8000L)
                Log.d("VodPreview", "CLAIM_NOT_NEEDED slot=$frameIndex busy=${claim.busy}")
                continue
            }
            // Captures the PlayerView's current picture. A null result means nothing was captured,
            // and the attempt is retried after one second.
            val jpeg = DistributedPreviewCapture.captureJpeg(view)
            if (jpeg == null) {
                nextClaimAt = now + 1000L
                continue
            }
            // Before enqueueing, checks again that the player is still in the same slot, still
            // playing and still ready. If the position moved during capture, for example from
            // 21,000 ms to 25,100 ms (slot 4 to slot 5), the frame is dropped and the slot stays
            // open.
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

    // Logs memory use and the number of pending preview frames every 30 seconds while this target
    // is shown.
    LaunchedEffect(playback.key) {
        while (true) {
            delay(30_000L)
            val runtime = Runtime.getRuntime()
            // Dividing by 1,048,576 converts bytes to mebibytes with integer truncation; for
            // example, 52,428,799 bytes logs as 49.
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
            // While a scrub is pending, the bar keeps the previewed target instead of snapping
            // back to the paused player's position.
            positionMs.longValue = pendingSeekMs.value ?: player.currentPosition.coerceAtLeast(0L)
            durationMs.longValue = validDuration(player.duration)
            isPlaying.value = player.isPlaying
            // Polls every 2 seconds when nothing is on screen and every 250 ms when controls or a
            // panel are visible, so the bar moves smoothly only while it can be seen.
            val lowFrequency = !controlsVisible.value && panel.value == VodOverlayPanel.NONE
            delay(if (lowFrequency) 2000L else 250L)
        }
    }

    // Restarts on each change of pendingSeekMs, which debounces the commit. With presses at 0 s
    // and 1 s, the commit happens at 3 s, two seconds after the last press.
    LaunchedEffect(pendingSeekMs.value) {
        val target = pendingSeekMs.value ?: return@LaunchedEffect
        delay(2_000L)
        // Commits only if the target is unchanged. A close or commit that set it to null in the
        // meantime, or a newer target, leaves nothing to do here.
        if (pendingSeekMs.value == target) {
            commitPendingSeek(player, pendingSeekMs, durationMs, positionMs, resumeAfterSeek)
        }
    }

    // Any change to these keys restarts the timer, so a key press, a panel change or a new scrub
    // target postpones hiding.
    LaunchedEffect(
        controlsVisible.value,
        interactionTick.intValue,
        isPlaying.value,
        canShowPlayerControls,
        panel.value,
        pendingSeekMs.value
    ) {
        // Controls stay up while paused, while a panel is open, or while a scrub is pending. Only
        // unattended playback hides them.
        if (!canShowPlayerControls || !controlsVisible.value || !isPlaying.value ||
            panel.value != VodOverlayPanel.NONE || pendingSeekMs.value != null
        ) {
            return@LaunchedEffect
        }
        delay(4_000L)
        controlsVisible.value = false
    }

    // On each new target, the overlays return to their initial state: no controls, no panel, and
    // the title banner only if the player is already ready.
    LaunchedEffect(playback.key) {
        playerReady.value = player.playbackState == Player.STATE_READY
        controlsVisible.value = false
        titleOnlyVisible.value = playerReady.value
        panel.value = VodOverlayPanel.NONE
    }

    // Runs when controls become allowed, usually when playback first becomes ready. It shows the
    // title banner and puts focus on the hidden box.
    LaunchedEffect(canShowPlayerControls, playback.key) {
        if (!canShowPlayerControls) {
            return@LaunchedEffect
        }
        // Hides the full controls so the first key press after loading reveals them instead of
        // acting on a button.
        controlsVisible.value = false
        titleOnlyVisible.value = true
        // Drops native PlayerView focus so that the Compose requester can take over key input.
        distributedPlayerView.value?.clearFocus()
        // Waits two frames so that the hidden box, composed only once controls are allowed, is
        // attached before its requester is used.
        withFrameNanos { }
        withFrameNanos { }
        // runCatching absorbs the exception requestFocus throws when the requester is not attached
        // yet.
        runCatching { hiddenRequester.requestFocus() }
    }

    // The title-only banner stays for 3.5 seconds, then hides. Showing the full controls cancels
    // the timer, because its key changes.
    LaunchedEffect(titleOnlyVisible.value, controlsVisible.value, playback.key) {
        if (titleOnlyVisible.value && !controlsVisible.value) {
            delay(3_500L)
            titleOnlyVisible.value = false
        }
    }

    // Whenever controls hide with no panel open, focus goes back to the hidden box. Otherwise
    // focus would stay on an invisible button.
    LaunchedEffect(controlsVisible.value, canShowPlayerControls, panel.value) {
        if (canShowPlayerControls && !controlsVisible.value && panel.value == VodOverlayPanel.NONE) {
            distributedPlayerView.value?.clearFocus()
            withFrameNanos { }
            runCatching { hiddenRequester.requestFocus() }
        }
    }

    // Back unwinds one layer at a time: an open panel first, then visible controls, and only then
    // the player itself.
    BackHandler(enabled = true) {
        when {
            panel.value != VodOverlayPanel.NONE -> {
                panel.value = VodOverlayPanel.NONE
                showControlsAndFocusPlay(
                    canShowPlayerControls, scope, distributedPlayerView, titleOnlyVisible, controlsVisible,
                    interactionTick, playRequester
                )
            }
            // Hiding the controls also triggers the effect that hands focus back to the hidden
            // box.
            controlsVisible.value -> controlsVisible.value = false
            else -> safeCloseVod(
                playback, player, scope, closingVod, seekBarFocusLock, rootSeekDirection, rootSeekHoldStartedAt,
                rootSeekLastEventAt, rootSeekLastAppliedAt, pendingSeekMs, resumeAfterSeek, resumeCaptureJob,
                onClose, catalog, distributedPlayerView, "back_handler"
            )
        }
    }

    val position = positionMs.longValue
    val duration = durationMs.longValue
    // Clamped at zero so that a position past the reported duration does not produce a negative
    // remainder.
    val remainingMs = (duration - position).coerceAtLeast(0L)
    // The countdown appears only in the last ten seconds when a next episode exists. For example,
    // 7,200 ms remaining gives ceil(7.2) = 8, while 0 ms remaining or an unknown duration gives
    // none.
    val nextCountdown = if (nextEpisode != null && duration > 0L && remainingMs in 1L..10_000L) {
        ceil(remainingMs / 1_000.0).toInt().coerceIn(1, 10)
    } else {
        null
    }
    // On TV the video covers the whole window. Elsewhere it is padded clear of system bars and
    // cutouts.
    val surfaceInsets = if (isTv) {
        WindowInsets(left = 0, top = 0, right = 0, bottom = 0)
    } else {
        WindowInsets.safeDrawing
    }
    // The surface handles taps and keys for the whole screen, around the player pane and overlays
    // drawn inside it.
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
            // Returning false lets the key continue to the next handler, so counting the
            // interaction never swallows the press.
            false
        }
        // The player's own keys, ahead of the hidden box: Back closes a panel or the player, and
        // the seek bar's lock drives hold-to-seek.
        .onPreviewKeyEvent(
            VodFullscreenKeyHandler(
                canShowPlayerControls, controlsVisible, panel, seekBarFocusLock, rootSeekDirection, rootSeekLastEventAt,
                rootSeekHoldStartedAt, rootSeekLastAppliedAt, player, pendingSeekMs, durationMs, resumeAfterSeek, positionMs,
                titleOnlyVisible, interactionTick, seekRequester, scope, distributedPlayerView, playRequester, playback,
                closingVod, resumeCaptureJob, onClose, catalog, playerFailureState
            )
        )

    // Children are stacked in order: the video, failure and buffering overlays, the title banner,
    // the hidden focus box, then the controls on top.
    Box(modifier = surfaceModifier, contentAlignment = Alignment.TopStart) {
        // The five Boolean flags are passed positionally. The lambdas that follow are, in order,
        // the native key callback, the callback that publishes the created PlayerView, and a
        // callback that raises the controls when no panel is open.
        PlayerPane(
            player,
            Modifier.fillMaxSize(),
            false,
            false,
            true,
            true,
            false,
            // The native view's keys go to onKeyEvent, which leaves Back (and other keys it doesn't
            // handle) to the back order instead of consuming every key to show the controls.
            { keyCode: Int ->
                onKeyEvent(
                    canShowPlayerControls, player, controlsVisible, pendingSeekMs, durationMs, resumeAfterSeek, positionMs,
                    titleOnlyVisible, interactionTick, scope, distributedPlayerView, seekRequester, playRequester, keyCode
                )
            },
            { view: PlayerView? -> distributedPlayerView.value = view },
            {
                // Ignored while a panel is open, so the panel keeps its focus.
                if (canShowPlayerControls && panel.value == VodOverlayPanel.NONE) {
                    showControlsAndFocusPlay(
                        canShowPlayerControls, scope, distributedPlayerView, titleOnlyVisible, controlsVisible,
                        interactionTick, playRequester
                    )
                }
            }
        )
        // Retry goes straight to playerManager. Close takes the shared close path tagged
        // failure_overlay, so it still cancels previews and tries a resume frame.
        PlayerFailureOverlay(
            playerFailure,
            { playerManager.retry() },
            {
                onFailureClose(
                    playback, player, scope, closingVod, seekBarFocusLock, rootSeekDirection, rootSeekHoldStartedAt,
                    rootSeekLastEventAt, rootSeekLastAppliedAt, pendingSeekMs, resumeAfterSeek, resumeCaptureJob,
                    onClose, catalog, distributedPlayerView
                )
            }
        )
        // Hidden during a scrub even though the player is paused, so seeking does not look like
        // loading. A failure overlay also suppresses it.
        PlayerBufferingOverlay(
            playerFailure == null && (playerBuffering || !playerReady.value) && pendingSeekMs.value == null,
            Modifier,
            if (!recoveryMessage.isBlank() && playerBuffering) {
                // The recovery message is shown only while the player reports buffering. Otherwise
                // the loading text depends on whether the target is an episode or a movie.
                recoveryMessage
            } else if (playback.type == "episode") {
                "Carregando epis\u00f3dio..."
            } else {
                "Carregando filme..."
            }
        )
        // The title-only banner appears when controls are allowed but hidden, the banner timer is
        // running and no panel is open.
        AnimatedVisibility(
            visible = canShowPlayerControls && !controlsVisible.value && titleOnlyVisible.value &&
                panel.value == VodOverlayPanel.NONE,
            enter = EnterTransition.None,
            exit = ExitTransition.None
        ) {
            VodTitleOverlay(isTv = isTv, playback = playback)
        }
        // Present only while the controls are hidden. Once they appear, this box leaves the
        // composition, and focus passes to the Play requester.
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
                            // The first key press only reveals the controls and is consumed. This
                            // keeps a stray OK or arrow from also acting on a button.
                            showControlsAndFocusPlay(
                                canShowPlayerControls, scope, distributedPlayerView, titleOnlyVisible,
                                controlsVisible, interactionTick, playRequester
                            )
                            true
                        } else {
                            // Key-up events are not consumed, so the matching release still
                            // reaches other handlers.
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
            // Every state and requester is passed down by reference. Writes made inside the
            // overlay land in the same state this composable reads.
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

/** Shows the controls and bumps the interaction tick, which restarts their auto-hide timer. */
internal fun interact(
    titleOnlyVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
) {
    titleOnlyVisible.value = false
    // Setting controlsVisible also hides the title-only banner, whose visibility requires the
    // controls to be hidden.
    controlsVisible.value = true
    // Incrementing gives the auto-hide effect a new key on every call, for example 4 to 5, even
    // when the controls were already visible.
    interactionTick.intValue++
}

/** Shows the controls and, a frame later, focuses Play; does nothing while controls aren't allowed. */
internal fun showControlsAndFocusPlay(
    canShow: Boolean,
    scope: CoroutineScope,
    distributedPlayerView: MutableState<PlayerView?>,
    titleOnlyVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
    playRequester: FocusRequester,
) {
    if (!canShow) return
    // Drops focus held by the native PlayerView before the Compose controls are shown.
    distributedPlayerView.value?.clearFocus()
    interact(titleOnlyVisible, controlsVisible, interactionTick)
    // Launched on the caller's scope, so focus is requested after the next frame, once the
    // controls exist.
    scope.launch {
        // Wait one frame so the controls are composed before requesting focus.
        withFrameNanos { }
        // runCatching covers the case where Play is not attached yet, for example if the controls
        // did not compose in that frame.
        runCatching { playRequester.requestFocus() }
    }
}

/** Like [showControlsAndFocusPlay], but focuses the seek bar. */
internal fun showControlsAndFocusSeek(
    canShow: Boolean,
    scope: CoroutineScope,
    distributedPlayerView: MutableState<PlayerView?>,
    titleOnlyVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
    seekRequester: FocusRequester,
) {
    // Same order as showControlsAndFocusPlay: check permission, drop native focus, reveal, then
    // focus the seek bar on the next frame.
    if (!canShow) return
    distributedPlayerView.value?.clearFocus()
    interact(titleOnlyVisible, controlsVisible, interactionTick)
    scope.launch {
        // Wait one frame so the controls are composed before requesting focus.
        withFrameNanos { }
        runCatching { seekRequester.requestFocus() }
    }
}

/** Moves the pending (uncommitted) seek to [targetMs], pausing at the start of a scrub. */
private fun previewSeekTo(
    player: ExoPlayer,
    pendingSeekMs: MutableState<Long?>,
    durationMs: MutableLongState,
    resumeAfterSeek: MutableState<Boolean>,
    positionMs: MutableLongState,
    titleOnlyVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
    targetMs: Long,
) {
    // A scrub session starts when nothing is pending. Later steps in the same session keep the
    // resume flag captured at its start.
    val startingNewSeekSession = pendingSeekMs.value == null
    // An unknown duration (0) removes the upper bound, so the target is limited only at zero.
    val safeDuration = durationMs.longValue.takeIf { it > 0L } ?: Long.MAX_VALUE
    // With a duration of 60,000 ms, targets of 75,000 and -3,000 become 60,000 and 0. With the
    // duration unknown, 90,000 stays 90,000.
    val safeTarget = targetMs.coerceIn(0L, safeDuration)
    if (startingNewSeekSession) {
        // Pause while scrubbing and remember whether playback should resume afterwards.
        resumeAfterSeek.value = player.playWhenReady
        // Set before pausing, so the pause's callbacks run with a scrub already pending.
        pendingSeekMs.value = safeTarget
        // Pausing only if playback was requested leaves an already-paused player alone.
        // resumeAfterSeek then stays false, and the commit does not start playback.
        if (player.playWhenReady) {
            player.pause()
        }
    }
    // Written again for continuing sessions; for a new session it repeats the value set above.
    pendingSeekMs.value = safeTarget
    // The bar follows the target immediately rather than waiting for the polling loop.
    positionMs.longValue = safeTarget
    // Counts as an interaction, so the controls stay up and their auto-hide timer restarts.
    interact(titleOnlyVisible, controlsVisible, interactionTick)
}

internal fun previewSeekBy(
    player: ExoPlayer,
    pendingSeekMs: MutableState<Long?>,
    durationMs: MutableLongState,
    resumeAfterSeek: MutableState<Boolean>,
    positionMs: MutableLongState,
    titleOnlyVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
    deltaMs: Long,
) {
    // Steps build on the pending target, not the paused player's position. With 40,000 pending and
    // +5,000, the new target is 45,000 even though the player still sits at 30,000.
    val current = pendingSeekMs.value ?: player.currentPosition.coerceAtLeast(0L)
    previewSeekTo(
        player,
        pendingSeekMs,
        durationMs,
        resumeAfterSeek,
        positionMs,
        titleOnlyVisible,
        controlsVisible,
        interactionTick,
        current + deltaMs,
    )
}

internal fun commitPendingSeek(
    player: ExoPlayer,
    pendingSeekMs: MutableState<Long?>,
    durationMs: MutableLongState,
    positionMs: MutableLongState,
    resumeAfterSeek: MutableState<Boolean>,
) {
    // Nothing is pending, so there is nothing to commit. This makes the debounce and key-up paths
    // harmless when they race.
    val target = pendingSeekMs.value ?: return
    Log.d("VodNav", "SEEK_COMMIT from=${player.currentPosition} to=$target")
    // The upper bound is the duration, raised to at least the target, so in practice only
    // negatives are clamped. With the duration unknown (0), a target of 90,000 stays 90,000.
    player.seekTo(target.coerceIn(0L, durationMs.longValue.coerceAtLeast(target)))
    // Cleared before positionMs is set, so the polling loop switches back to reading the player.
    pendingSeekMs.value = null
    // positionMs shows the target at once, instead of whatever position the player reports before
    // the seek lands.
    positionMs.longValue = target
    // Playback resumes only if it was requested when the scrub began. The flag is then reset for
    // the next session.
    if (resumeAfterSeek.value) player.play()
    resumeAfterSeek.value = false
}

internal fun resetRootSeekHold(
    rootSeekDirection: MutableIntState,
    rootSeekHoldStartedAt: MutableLongState,
    rootSeekLastEventAt: MutableLongState,
    rootSeekLastAppliedAt: MutableLongState,
) {
    // A zeroed last-event time makes the next press count as stale, so the next hold starts at the
    // 5-second step.
    rootSeekDirection.intValue = 0
    rootSeekHoldStartedAt.longValue = 0L
    rootSeekLastEventAt.longValue = 0L
    rootSeekLastAppliedAt.longValue = 0L
}

private fun cancelPreviewPipeline(playback: PlaybackTarget, reason: String) {
    // Drops this target's queued preview work, then logs why.
    DistributedPreviewQueue.cancelPlayback(playback, reason)
    Log.d("VodLifecycle", "PREVIEW_CANCEL reason=$reason")
}

internal suspend fun captureResumeFrame(
    player: ExoPlayer,
    catalog: CatalogRepository,
    playback: PlaybackTarget,
    pendingSeekMs: MutableState<Long?>,
    distributedPlayerView: MutableState<PlayerView?>,
) {
    // No frame is taken unless the player is ready and no scrub is pending, since a pending scrub
    // would make the picture disagree with the position.
    if (player.playbackState != Player.STATE_READY || pendingSeekMs.value != null) return
    // Without a view there is nothing to capture, so the upload is skipped.
    val view = distributedPlayerView.value ?: return
    // The position and wall-clock time are recorded before capture, so the upload describes the
    // moment the frame was requested.
    val position = player.currentPosition.coerceAtLeast(0L)
    val capturedAtMs = System.currentTimeMillis()
    // Capture is limited to 900 ms. A timeout and a null result both skip the upload without an
    // error.
    val jpegBytes = withTimeoutOrNull(900L) {
        DistributedPreviewCapture.captureJpeg(view, 640, 360, 65)
    } ?: return
    // Skip the upload when playback moved on while the frame was being captured.
    if (abs(player.currentPosition - position) > 1500L) return
    // Only reached when a frame exists and the player has moved at most 1.5 seconds. For example,
    // 120,000 ms recorded and 121,400 ms now passes; 121,800 ms does not.
    catalog.uploadResumeFrame(
        playback,
        position,
        capturedAtMs,
        jpegBytes,
    )
}

internal fun safeCloseVod(
    playback: PlaybackTarget,
    player: ExoPlayer,
    scope: CoroutineScope,
    closingVod: MutableState<Boolean>,
    seekBarFocusLock: MutableState<Boolean>,
    rootSeekDirection: MutableIntState,
    rootSeekHoldStartedAt: MutableLongState,
    rootSeekLastEventAt: MutableLongState,
    rootSeekLastAppliedAt: MutableLongState,
    pendingSeekMs: MutableState<Long?>,
    resumeAfterSeek: MutableState<Boolean>,
    resumeCaptureJob: MutableState<Job?>,
    onClose: () -> Unit,
    catalog: CatalogRepository,
    distributedPlayerView: MutableState<PlayerView?>,
    reason: String,
) {
    // A second close for the same target returns here. closingVod is keyed on playback.key, so a
    // new target can be closed again.
    if (closingVod.value) return
    closingVod.value = true
    // Seek state is cleared first so that a pending scrub is neither committed nor resumed while
    // the screen closes.
    seekBarFocusLock.value = false
    resetRootSeekHold(rootSeekDirection, rootSeekHoldStartedAt, rootSeekLastEventAt, rootSeekLastAppliedAt)
    // pendingSeekMs is nulled before the capture, which lets captureResumeFrame's pending-scrub
    // check pass.
    pendingSeekMs.value = null
    resumeAfterSeek.value = false
    // The reason string is passed through to the pipeline cancel and to the log.
    cancelPreviewPipeline(playback, reason)
    Log.i("VodLifecycle", "CLOSE reason=$reason type=${playback.type} state=${player.playbackState} pos=${player.currentPosition}")
    // Pausing before capture keeps the position still, so the drift check in captureResumeFrame
    // compares against a stopped player.
    player.pause()
    // Any resume-capture job already stored is cancelled before this close starts its own.
    resumeCaptureJob.value?.cancel()
    // The capture runs on the caller's scope, so onClose waits for the upload attempt but not for
    // the user.
    scope.launch {
        try {
            captureResumeFrame(
                player = player,
                catalog = catalog,
                playback = playback,
                pendingSeekMs = pendingSeekMs,
                distributedPlayerView = distributedPlayerView,
            )
        } finally {
            // In finally, so a failing or cancelled capture or upload still closes the screen.
            onClose()
        }
    }
}

internal fun handleRootSeekHold(
    rootSeekDirection: MutableIntState,
    rootSeekLastEventAt: MutableLongState,
    rootSeekHoldStartedAt: MutableLongState,
    rootSeekLastAppliedAt: MutableLongState,
    player: ExoPlayer,
    pendingSeekMs: MutableState<Long?>,
    durationMs: MutableLongState,
    resumeAfterSeek: MutableState<Boolean>,
    positionMs: MutableLongState,
    titleOnlyVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
    seekRequester: FocusRequester,
    direction: Int,
): Boolean {
    // Uses the uptime clock, the same time base as SeekControl's own hold logic.
    val now = SystemClock.uptimeMillis()
    val directionChanged = rootSeekDirection.intValue != direction
    // A gap over 420 ms between events ends the hold. For example, presses at 0 and 500 ms each
    // start a new hold at the 5-second step.
    val stale = now - rootSeekLastEventAt.longValue > 420L
    // A reversal or a pause starts a new hold: the clock restarts and the throttle is cleared, so
    // this event applies at once.
    if (directionChanged || stale) {
        rootSeekDirection.intValue = direction
        rootSeekHoldStartedAt.longValue = now
        rootSeekLastAppliedAt.longValue = 0L
    }
    // The last-event time is updated even when the step is throttled, so repeated events keep the
    // hold alive.
    rootSeekLastEventAt.longValue = now
    val lastApplied = rootSeekLastAppliedAt.longValue
    // Within one hold, apply at most one step every 200 ms.
    if (!directionChanged && !stale && lastApplied > 0L && now - lastApplied < 200L) return true
    // Marks this event as applied, which starts the 200 ms throttle window for the next one.
    rootSeekLastAppliedAt.longValue = now

    // The step grows the longer the key is held.
    val heldMs = (now - rootSeekHoldStartedAt.longValue).coerceAtLeast(0L)
    // With repeats every 250 ms, the first steps are 5 s, from 900 ms held they are 10 s, from 2.2
    // s held 20 s, and from 4.5 s onward 30 s.
    val stepMs = when {
        heldMs < 900L -> 5_000L
        heldMs < 2_200L -> 10_000L
        heldMs < 4_500L -> 20_000L
        else -> 30_000L
    }
    // Goes through previewSeekBy, so the first step pauses playback and later steps accumulate on
    // the pending target.
    previewSeekBy(
        player = player,
        pendingSeekMs = pendingSeekMs,
        durationMs = durationMs,
        resumeAfterSeek = resumeAfterSeek,
        positionMs = positionMs,
        titleOnlyVisible = titleOnlyVisible,
        controlsVisible = controlsVisible,
        interactionTick = interactionTick,
        deltaMs = stepMs * direction,
    )
    // Focus moves to the seek bar so that the release is seen there. If the bar is not attached,
    // runCatching ignores the failure.
    runCatching { seekRequester.requestFocus() }
    Log.d(
        "VodSeekFocus",
        "HOLD dir=$direction heldMs=$heldMs stepMs=$stepMs pending=${pendingSeekMs.value}",
    )
    // Every path returns true, so each key event handled here is consumed, throttled or not.
    return true
}

private fun startEpisode(
    provisioning: IptvProvisioning,
    playback: PlaybackTarget,
    scope: CoroutineScope,
    seriesItem: State<CatalogItemEntity?>,
    catalog: CatalogRepository,
    playerManager: PlayerManager,
    playerReady: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    titleOnlyVisible: MutableState<Boolean>,
    panel: MutableState<VodOverlayPanel>,
    canShowPlayerControls: Boolean,
    distributedPlayerView: MutableState<PlayerView?>,
    interactionTick: MutableIntState,
    playRequester: FocusRequester,
    ep: SeriesEpisodeEntity,
    showControlsAfterStart: Boolean,
) {
    // Needs the series entity for the category, poster and title. Until it has loaded, no episode
    // can start.
    val series = seriesItem.value ?: return
    // A blank URL leaves the current playback untouched.
    val url = StreamUrlFactory.forEpisode(provisioning, ep)
    if (url.isBlank()) return
    // Preview work for the current target is cancelled before the switch, as the next episode has
    // its own slots.
    cancelPreviewPipeline(playback, "episode_change")
    Log.i("VodLifecycle", "EPISODE_CHANGE fromS=${playback.seasonNumber}E=${playback.episodeNumber} toS=${ep.seasonNumber}E=${ep.episodeNumber}")
    scope.launch {
        // Runs inside the coroutine, so the progress lookup does not block the caller.
        val saved = catalog.progress(ep.key)
        // A completed episode starts again from the beginning.
        val resumeMs = saved?.takeIf { !it.completed }?.positionMs ?: 0L
        Log.i("VodLifecycle", "RESUME episode savedMs=${saved?.positionMs ?: 0L} completed=${saved?.completed == true}")
        // The overlay state is reset before playVod, so the buffering overlay shows and no stale
        // controls or panel sit over the new episode.
        playerReady.value = false
        controlsVisible.value = false
        titleOnlyVisible.value = false
        panel.value = VodOverlayPanel.NONE
        // The new target copies identity from the episode, and the category, series id and title
        // from the series. The poster falls back to the episode's when the series has none.
        playerManager.playVod(
            PlaybackTarget(
                key = ep.key,
                title = ep.title,
                url = url,
                type = "episode",
                contentId = ep.id,
                categoryId = series.categoryId,
                poster = series.poster.ifBlank { ep.poster },
                containerExt = ep.containerExt,
                seriesId = series.id,
                seriesTitle = series.title,
                seasonNumber = ep.seasonNumber,
                episodeNumber = ep.episodeNumber,
                isAdult = playback.isAdult,
            ),
            resumeMs,
        )
        // User-triggered switches raise the controls with focus on Play. The automatic advance at
        // the end of an episode passes false.
        if (showControlsAfterStart) {
            showControlsAndFocusPlay(canShowPlayerControls, scope, distributedPlayerView, titleOnlyVisible, controlsVisible, interactionTick, playRequester)
        }
    }
}

/**
 * Starts an episode chosen by the user, so the controls appear once playback has been requested.
 */
internal fun playEpisode(
    provisioning: IptvProvisioning,
    playback: PlaybackTarget,
    scope: CoroutineScope,
    seriesItem: State<CatalogItemEntity?>,
    catalog: CatalogRepository,
    playerManager: PlayerManager,
    playerReady: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    titleOnlyVisible: MutableState<Boolean>,
    panel: MutableState<VodOverlayPanel>,
    canShowPlayerControls: Boolean,
    distributedPlayerView: MutableState<PlayerView?>,
    interactionTick: MutableIntState,
    playRequester: FocusRequester,
    ep: SeriesEpisodeEntity,
) = startEpisode(provisioning, playback, scope, seriesItem, catalog, playerManager, playerReady, controlsVisible, titleOnlyVisible, panel, canShowPlayerControls, distributedPlayerView, interactionTick, playRequester, ep, true)

/**
 * Builds a VodFullscreenListener from the shared states, registers it on the player and returns
 * the effect result that removes it. It is meant to be called from inside a DisposableEffect block
 * with that block's scope.
 */
internal fun playerListenerEffect(
    player: ExoPlayer,
    playRequested: MutableState<Boolean>,
    scope: CoroutineScope,
    isPlaying: MutableState<Boolean>,
    pendingSeekMs: MutableState<Long?>,
    panel: MutableState<VodOverlayPanel>,
    playerFailure: State<String?>,
    canShowPlayerControls: Boolean,
    distributedPlayerView: MutableState<PlayerView?>,
    titleOnlyVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
    playRequester: FocusRequester,
    closingVod: MutableState<Boolean>,
    resumeCaptureJob: MutableState<Job?>,
    catalog: CatalogRepository,
    playback: PlaybackTarget,
    playbackEndedTick: MutableIntState,
    playerReady: MutableState<Boolean>,
    durationMs: MutableLongState,
    positionMs: MutableLongState,
    disposableEffect: DisposableEffectScope,
): DisposableEffectResult {
    // Arguments are passed by name, so changing the listener's parameter order cannot silently
    // swap states of the same type.
    val listener = VodFullscreenListener(
        playRequested = playRequested,
        player = player,
        scope = scope,
        isPlaying = isPlaying,
        pendingSeekMs = pendingSeekMs,
        panel = panel,
        playerFailure = playerFailure,
        canShowPlayerControls = canShowPlayerControls,
        distributedPlayerView = distributedPlayerView,
        titleOnlyVisible = titleOnlyVisible,
        controlsVisible = controlsVisible,
        interactionTick = interactionTick,
        playRequester = playRequester,
        closingVod = closingVod,
        resumeCaptureJob = resumeCaptureJob,
        catalog = catalog,
        playback = playback,
        playbackEndedTick = playbackEndedTick,
        playerReady = playerReady,
        durationMs = durationMs,
        positionMs = positionMs,
    )
    // Registration and removal are paired, so each effect run adds exactly one listener.
    player.addListener(listener)
    return disposableEffect.onDispose { player.removeListener(listener) }
}

/**
 * Logs the target opening now and its closing on dispose. It is meant to be the body of a
 * DisposableEffect.
 */
internal fun openEffect(playback: PlaybackTarget, disposableEffect: DisposableEffectScope): DisposableEffectResult {
    Log.i("VodLifecycle", "OPEN type=${playback.type} S=${playback.seasonNumber} E=${playback.episodeNumber}")
    return disposableEffect.onDispose {
        Log.i("VodLifecycle", "CLOSE type=${playback.type} S=${playback.seasonNumber} E=${playback.episodeNumber}")
    }
}

/**
 * A two-step Back: close an open panel and refocus Play, otherwise close the player with the
 * back_handler reason.
 */
internal fun onBackHandler(
    panel: MutableState<VodOverlayPanel>,
    canShowPlayerControls: Boolean,
    scope: CoroutineScope,
    distributedPlayerView: MutableState<PlayerView?>,
    titleOnlyVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
    playRequester: FocusRequester,
    playback: PlaybackTarget,
    player: ExoPlayer,
    closingVod: MutableState<Boolean>,
    seekBarFocusLock: MutableState<Boolean>,
    rootSeekDirection: MutableIntState,
    rootSeekHoldStartedAt: MutableLongState,
    rootSeekLastEventAt: MutableLongState,
    rootSeekLastAppliedAt: MutableLongState,
    pendingSeekMs: MutableState<Long?>,
    resumeAfterSeek: MutableState<Boolean>,
    resumeCaptureJob: MutableState<Job?>,
    onClose: () -> Unit,
    catalog: CatalogRepository,
) {
    // An open panel takes priority, so a single Back press never leaves the player while a panel
    // is showing.
    if (panel.value != VodOverlayPanel.NONE) {
        Log.d("VodNav", "BACK action=close_panel panel=${panel.value}")
        panel.value = VodOverlayPanel.NONE
        showControlsAndFocusPlay(canShowPlayerControls, scope, distributedPlayerView, titleOnlyVisible, controlsVisible, interactionTick, playRequester)
    } else {
        Log.d("VodNav", "BACK action=close_vod")
        // Uses the same guarded close as every other exit, so a repeated Back after this one does
        // nothing.
        safeCloseVod(playback, player, scope, closingVod, seekBarFocusLock, rootSeekDirection, rootSeekHoldStartedAt, rootSeekLastEventAt, rootSeekLastAppliedAt, pendingSeekMs, resumeAfterSeek, resumeCaptureJob, onClose, catalog, distributedPlayerView, "back_handler")
    }
}

/**
 * Raises the controls and focuses Play, but only when controls are allowed and no panel is open.
 */
internal fun restoreControlsOnFocus(
    canShowPlayerControls: Boolean,
    panel: MutableState<VodOverlayPanel>,
    scope: CoroutineScope,
    distributedPlayerView: MutableState<PlayerView?>,
    titleOnlyVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
    playRequester: FocusRequester,
) {
    // The panel check keeps focus from being pulled away while a panel is showing.
    if (canShowPlayerControls && panel.value == VodOverlayPanel.NONE) {
        showControlsAndFocusPlay(canShowPlayerControls, scope, distributedPlayerView, titleOnlyVisible, controlsVisible, interactionTick, playRequester)
    }
}

/**
 * Publishes the created view, which restarts the capture effect keyed on the view.
 */
internal fun onPlayerViewCreated(distributedPlayerView: MutableState<PlayerView?>, view: PlayerView) {
    distributedPlayerView.value = view
}

// Returns true when the key press was consumed.
internal fun onKeyEvent(
    canShowPlayerControls: Boolean,
    player: ExoPlayer,
    controlsVisible: MutableState<Boolean>,
    pendingSeekMs: MutableState<Long?>,
    durationMs: MutableLongState,
    resumeAfterSeek: MutableState<Boolean>,
    positionMs: MutableLongState,
    titleOnlyVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
    scope: CoroutineScope,
    distributedPlayerView: MutableState<PlayerView?>,
    seekRequester: FocusRequester,
    playRequester: FocusRequester,
    keyCode: Int,
) = if (!canShowPlayerControls) false else when (keyCode) {
    // Confirm and vertical keys only wake hidden controls. Once the controls are visible they
    // return false, so Compose focus navigation handles them.
    android.view.KeyEvent.KEYCODE_DPAD_CENTER,
    android.view.KeyEvent.KEYCODE_ENTER,
    android.view.KeyEvent.KEYCODE_NUMPAD_ENTER,
    android.view.KeyEvent.KEYCODE_DPAD_UP,
    android.view.KeyEvent.KEYCODE_DPAD_DOWN,
    -> {
        if (!controlsVisible.value) {
            showControlsAndFocusPlay(
                canShowPlayerControls,
                scope,
                distributedPlayerView,
                titleOnlyVisible,
                controlsVisible,
                interactionTick,
                playRequester,
            )
            true
        } else {
            false
        }
    }
    // Each of the three media keys toggles based on playWhenReady rather than forcing a state,
    // then raises the controls.
    android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
    android.view.KeyEvent.KEYCODE_MEDIA_PLAY,
    android.view.KeyEvent.KEYCODE_MEDIA_PAUSE,
    -> {
        // Toggles on playWhenReady rather than isPlaying, so a press while buffering pauses the
        // requested playback.
        if (player.playWhenReady) player.pause() else player.play()
        showControlsAndFocusPlay(canShowPlayerControls, scope, distributedPlayerView, titleOnlyVisible, controlsVisible, interactionTick, playRequester)
        true
    }
    // With the controls hidden, left starts a 5-second backward scrub and focuses the seek bar.
    // With the controls visible, it is left to focus navigation.
    android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
        if (!controlsVisible.value) {
            previewSeekBy(player, pendingSeekMs, durationMs, resumeAfterSeek, positionMs, titleOnlyVisible, controlsVisible, interactionTick, -5000L)
            showControlsAndFocusSeek(canShowPlayerControls, scope, distributedPlayerView, titleOnlyVisible, controlsVisible, interactionTick, seekRequester)
            true
        } else {
            false
        }
    }
    // Mirrors the left branch with a forward step of 5 seconds.
    android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
        if (!controlsVisible.value) {
            previewSeekBy(player, pendingSeekMs, durationMs, resumeAfterSeek, positionMs, titleOnlyVisible, controlsVisible, interactionTick, 5000L)
            showControlsAndFocusSeek(canShowPlayerControls, scope, distributedPlayerView, titleOnlyVisible, controlsVisible, interactionTick, seekRequester)
            true
        } else {
            false
        }
    }
    else -> false
}

/**
 * Delegates retrying entirely to playerManager.
 */
internal fun onRetry(playerManager: PlayerManager) {
    playerManager.retry()
}

/**
 * The failure overlay's close, tagged failure_overlay for the pipeline cancel and logs.
 */
internal fun onFailureClose(
    playback: PlaybackTarget,
    player: ExoPlayer,
    scope: CoroutineScope,
    closingVod: MutableState<Boolean>,
    seekBarFocusLock: MutableState<Boolean>,
    rootSeekDirection: MutableIntState,
    rootSeekHoldStartedAt: MutableLongState,
    rootSeekLastEventAt: MutableLongState,
    rootSeekLastAppliedAt: MutableLongState,
    pendingSeekMs: MutableState<Long?>,
    resumeAfterSeek: MutableState<Boolean>,
    resumeCaptureJob: MutableState<Job?>,
    onClose: () -> Unit,
    catalog: CatalogRepository,
    distributedPlayerView: MutableState<PlayerView?>,
) {
    safeCloseVod(playback, player, scope, closingVod, seekBarFocusLock, rootSeekDirection, rootSeekHoldStartedAt, rootSeekLastEventAt, rootSeekLastAppliedAt, pendingSeekMs, resumeAfterSeek, resumeCaptureJob, onClose, catalog, distributedPlayerView, "failure_overlay")
}

@Composable
private fun AnimatedVisibilityScope.VodTitleOverlay(
    isTv: Boolean,
    playback: PlaybackTarget,
) {
    // BoxWithConstraints gives the title content the screen size it scales against.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) { fullscreenTitleContent(isTv, playback) }
}

@Composable
private fun BoxWithConstraintsScope.fullscreenTitleContent(
    isTv: Boolean,
    playback: PlaybackTarget,
) {
    // Scale relative to a reference layout size (1920x1080 on TV, 960x540 otherwise).
    val uiScale = if (isTv) {
        // TV scale is clamped to 0.72 to 1.12; for example, a 1280x720 dp window gives 0.667,
        // which becomes 0.72.
        min(maxWidth.value / 1920f, maxHeight.value / 1080f).coerceIn(0.72f, 1.12f)
    } else {
        // Phone scale is clamped to 0.45 to 0.80; for example, 800x360 dp gives min(0.833, 0.667)
        // = 0.667.
        min(maxWidth.value / 960f, maxHeight.value / 540f).coerceIn(0.45f, 0.80f)
    }
    // Local helper that turns reference-layout dp into scaled dp.
    fun scaledDp(value: Float): Dp = Dp(value * uiScale)
    // The font size never falls below 76% of its base. For example, 26 at scale 0.5 gives 13,
    // which is raised to 19.
    fun scaledFontSize(value: Int): Int = (value * uiScale).toInt().coerceAtLeast((value * 0.76f).toInt())

    val topCardWidth = minOf(
        scaledDp(760f),
        (maxWidth - scaledDp(200f)).coerceAtLeast(100.dp),
    )

    // The card is 820 scaled dp wide at most, shrinking to the window width less 100 scaled dp,
    // but never below 100 dp.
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
        // Episodes show the series title, unless it is blank, in which case they show their own
        // title.
        UltraText(
            text = if (playback.type == "episode" && !playback.seriesTitle.isBlank()) playback.seriesTitle else playback.title,
            fontSize = scaledFontSize(26),
            bold = true,
            maxLines = 1,
        )

        if (playback.type == "episode") {
            Spacer(modifier = Modifier.height(scaledDp(4f)))
            // Season and episode are zero-padded to two digits; for example, season 3, episode 12
            // gives T03 E12, and 123 stays 123.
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
private fun AnimatedVisibilityScope.VodControlsOverlay(
    isTv: Boolean,
    nextCountdown: Int?,
    player: ExoPlayer,
    playback: PlaybackTarget,
    orderedEpisodes: List<SeriesEpisodeEntity>,
    currentEpisode: SeriesEpisodeEntity?,
    panel: MutableState<VodOverlayPanel>,
    titleOnlyVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    seriesItem: State<CatalogItemEntity?>,
    provisioning: IptvProvisioning,
    scope: CoroutineScope,
    catalog: CatalogRepository,
    playerManager: PlayerManager,
    canShowPlayerControls: Boolean,
    distributedPlayerView: MutableState<PlayerView?>,
    previousRequester: FocusRequester,
    playRequester: FocusRequester,
    backRequester: FocusRequester,
    closingVod: MutableState<Boolean>,
    seekBarFocusLock: MutableState<Boolean>,
    rootSeekDirection: MutableIntState,
    rootSeekHoldStartedAt: MutableLongState,
    rootSeekLastEventAt: MutableLongState,
    rootSeekLastAppliedAt: MutableLongState,
    pendingSeekMs: MutableState<Long?>,
    resumeAfterSeek: MutableState<Boolean>,
    resumeCaptureJob: MutableState<Job?>,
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
    seekPreviewManifest: MutableState<SeekPreviewManifestDto?>,
    infoBundle: State<Pair<MovieDetails?, String>>,
) {
    // Gives the controls layout the available size, since it scales against the stage.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        VodFullscreenBoxContent(isTv, nextCountdown, player, playback, orderedEpisodes, currentEpisode, panel, titleOnlyVisible, controlsVisible, seriesItem, provisioning, scope, catalog, playerManager, canShowPlayerControls, distributedPlayerView, previousRequester, playRequester, backRequester, closingVod, seekBarFocusLock, rootSeekDirection, rootSeekHoldStartedAt, rootSeekLastEventAt, rootSeekLastAppliedAt, pendingSeekMs, resumeAfterSeek, resumeCaptureJob, onClose, settingsRequester, interactionTick, previousEpisode, seekRequester, nextRequester, durationMs, positionMs, nextEpisode, playerReady, playRequested, episodesRequester, infoRequester, seekPreviewManifest, infoBundle)
    }
}

/**
 * Lays out the full control overlay: a gradient, the back and title row, settings, the centre
 * transport, the seek bar with pill buttons, the next-episode prompt and a side panel. The local
 * helpers below wrap top-level handlers around the same shared state.
 */
@Composable
internal fun BoxWithConstraintsScope.VodFullscreenBoxContent(
    isTv: Boolean,
    nextCountdown: Int?,
    player: ExoPlayer,
    playback: PlaybackTarget,
    orderedEpisodes: List<SeriesEpisodeEntity>,
    currentEpisode: SeriesEpisodeEntity?,
    panelState: MutableState<VodOverlayPanel>,
    titleOnlyVisibleState: MutableState<Boolean>,
    controlsVisibleState: MutableState<Boolean>,
    seriesItemState: State<CatalogItemEntity?>,
    provisioning: IptvProvisioning,
    scope: CoroutineScope,
    catalog: CatalogRepository,
    playerManager: PlayerManager,
    canShowPlayerControls: Boolean,
    distributedPlayerViewState: MutableState<PlayerView?>,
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
    infoBundleState: State<Pair<MovieDetails?, String>>
) {
    // The stage size is the space this overlay is given, not the window, so scaling follows the
    // surface after insets.
    val stageWidth = maxWidth
    val stageHeight = maxHeight
    // Uses the same scale rules as the title banner, so both overlays line up when one replaces
    // the other.
    val uiScale = if (isTv) {
        minOf(stageWidth.value / 1920f, stageHeight.value / 1080f).coerceIn(0.72f, 1.12f)
    } else {
        minOf(stageWidth.value / 960f, stageHeight.value / 540f).coerceIn(0.45f, 0.80f)
    }
    fun Float.scaledDp(): Dp = Dp(this * uiScale)
    // Rounds without a floor, unlike the title banner's helper. For example, 26 at scale 0.45
    // gives 11.7, which rounds to 12.
    fun Int.scaledFontSize(): Int = (this * uiScale).roundToInt()

    // The back button's close, tagged "back_button".
    fun closeVod() {
        onBackButtonClick(
            playback, player, scope, closingVodState, seekBarFocusLockState,
            rootSeekDirectionState, rootSeekHoldStartedAtState, rootSeekLastEventAtState,
            rootSeekLastAppliedAtState, pendingSeekMsState, resumeAfterSeekState,
            resumeCaptureJobState, onClose, catalog, distributedPlayerViewState
        )
    }

    fun playPrevious() {
        // Without a previous episode the button does nothing.
        val previous = previousEpisode ?: return
        onPreviousEpisodeClick(
            previous, provisioning, playback, scope, seriesItemState,
            catalog, playerManager, playerReadyState,
            controlsVisibleState, titleOnlyVisibleState, panelState,
            canShowPlayerControls, distributedPlayerViewState,
            interactionTickState, playRequester
        )
    }

    fun playNext() {
        // Without a next episode the button does nothing.
        val next = nextEpisode ?: return
        onNextEpisodeClick(
            next, provisioning, playback, scope, seriesItemState,
            catalog, playerManager, playerReadyState,
            controlsVisibleState, titleOnlyVisibleState, panelState,
            canShowPlayerControls, distributedPlayerViewState,
            interactionTickState, playRequester
        )
    }

    fun handleCountdownEnd() {
        // Passes the nullable next episode through; the handler does nothing when it is null.
        onNextEpisodeOverlayClick(
            nextEpisode, provisioning, playback, scope, seriesItemState,
            catalog, playerManager, playerReadyState,
            controlsVisibleState, titleOnlyVisibleState, panelState,
            canShowPlayerControls, distributedPlayerViewState,
            interactionTickState, playRequester
        )
    }

    fun playPause() {
        onPlayPauseClick(player, titleOnlyVisibleState, controlsVisibleState, interactionTickState)
    }

    // Returns true so the d-pad event that triggered the seek is consumed.
    fun seekBack(): Boolean {
        return onSeekBackClick(
            player, pendingSeekMsState, durationMsState, resumeAfterSeekState, positionMsState,
            titleOnlyVisibleState, controlsVisibleState, interactionTickState, canShowPlayerControls,
            scope, distributedPlayerViewState, seekRequester
        )
    }

    fun seekForward(): Boolean {
        return onSeekForwardClick(
            player, pendingSeekMsState, durationMsState, resumeAfterSeekState, positionMsState,
            titleOnlyVisibleState, controlsVisibleState, interactionTickState, canShowPlayerControls,
            scope, distributedPlayerViewState, seekRequester
        )
    }

    // Moves the pending seek to targetMs without committing it.
    fun previewSeekToPosition(targetMs: Long) {
        previewSeekTo(
            player, pendingSeekMsState, durationMsState, resumeAfterSeekState, positionMsState,
            titleOnlyVisibleState, controlsVisibleState, interactionTickState, targetMs
        )
    }

    // Commits whatever is pending, so key release and debounce share the same code path.
    fun commitSeekRequest() {
        commitPendingSeek(
            player, pendingSeekMsState, durationMsState, positionMsState, resumeAfterSeekState
        )
    }

    // A tap on the bar jumps straight to that point: it previews and then commits at once.
    fun onSeekToFraction(fraction: Float) {
        onSeekBarFractionChange(
            durationMsState, player, pendingSeekMsState, resumeAfterSeekState, positionMsState,
            titleOnlyVisibleState, controlsVisibleState, interactionTickState, fraction
        )
    }

    // Episodes picked in the panel start with the controls raised and focus on Play.
    fun handlePanelAction(episode: SeriesEpisodeEntity) {
        playEpisode(
            provisioning, playback, scope, seriesItemState,
            catalog, playerManager, playerReadyState,
            controlsVisibleState, titleOnlyVisibleState, panelState,
            canShowPlayerControls, distributedPlayerViewState,
            interactionTickState, playRequester, episode
        )
    }

    // Runs when focus leaves the seek bar. It drops the lock and the hold timing, so the next hold
    // starts at the smallest step.
    fun resetSeekState() {
        seekBarFocusLockState.value = false
        resetRootSeekHold(
            rootSeekDirectionState, rootSeekHoldStartedAtState, rootSeekLastEventAtState, rootSeekLastAppliedAtState
        )
    }

    // Each reveal helper is an interaction. They all share the title-only, controls-visible and
    // interaction-tick states.
    fun revealTransport() {
        interact(titleOnlyVisibleState, controlsVisibleState, interactionTickState)
    }
    fun revealSettings() {
        interact(titleOnlyVisibleState, controlsVisibleState, interactionTickState)
    }
    fun revealPrevious() {
        interact(titleOnlyVisibleState, controlsVisibleState, interactionTickState)
    }
    fun revealPlay() {
        interact(titleOnlyVisibleState, controlsVisibleState, interactionTickState)
    }
    fun revealNext() {
        interact(titleOnlyVisibleState, controlsVisibleState, interactionTickState)
    }
    fun revealProgress() {
        interact(titleOnlyVisibleState, controlsVisibleState, interactionTickState)
    }
    fun revealEpisodes() {
        interact(titleOnlyVisibleState, controlsVisibleState, interactionTickState)
    }
    fun revealInfo() {
        interact(titleOnlyVisibleState, controlsVisibleState, interactionTickState)
    }
    fun revealPanel() {
        interact(titleOnlyVisibleState, controlsVisibleState, interactionTickState)
    }

    // Clearing the panel before revealing the transport puts the regular controls back on screen.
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

    // Back button and title sit top-left, aligned with the title-only banner's offsets.
    Row(
        modifier = Modifier
            .align(Alignment.TopStart)
            .padding(start = 42f.scaledDp(), top = 30f.scaledDp()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        val topCircleSize = 52f.scaledDp()
        // For episodes, down from Back lands on Previous; movies have no Previous, so it goes to
        // Play.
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
        val titleWidth = minOf(760f.scaledDp(), (stageWidth - 200f.scaledDp()).coerceAtLeast(100.dp))
        // The width is capped so that a long title stops before the settings button.
        Column(
            modifier = Modifier.width(titleWidth),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Same header rule as the title-only banner, so the text does not change when the
            // controls appear.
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
        // Right is cancelled because Settings is the rightmost control; down goes to Play.
        CircleControl(
            label = "⚙",
            size = 46f.scaledDp(),
            requester = settingsRequester,
            onClick = { onSettingsClick(panelState, titleOnlyVisibleState, controlsVisibleState, interactionTickState) },
            fontSize = 18.scaledFontSize(),
            leftTarget = backRequester,
            rightTarget = FocusRequester.Cancel,
            upTarget = null,
            downTarget = playRequester,
            onFocus = { revealSettings() }
        )
    }

    // Previous and Next exist only for episodes. For movies, Play's left and right steps seek 5
    // seconds instead of moving focus.
    Row(
        modifier = Modifier.align(Alignment.Center),
        horizontalArrangement = Arrangement.spacedBy(32f.scaledDp()),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Previous is still composed when there is no previous episode. It is only dimmed and
        // ignores clicks, so the layout and focus targets stay stable.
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
        // The label follows playRequested, so the button shows pause while playback is requested,
        // including while buffering.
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

    // The bottom area holds the seek bar above a row of pill buttons.
    Column(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .padding(horizontal = 42f.scaledDp(), vertical = 30f.scaledDp()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The thumbnail appears only during a scrub, and only when the manifest has sprites or
        // ready frames. Down from the bar goes to Episodes for episodes and to Info for movies.
        SeekControl(
            positionMs = pendingSeekMsState.value ?: positionMsState.longValue,
            durationMs = durationMsState.longValue,
            requester = seekRequester,
            focusUp = playRequester,
            focusDown = if (playback.type == "episode") episodesRequester else infoRequester,
            scale = uiScale,
            showPreview = pendingSeekMsState.value != null && (seekPreviewManifestState.value?.spriteUrls?.isNotEmpty() == true || seekPreviewManifestState.value?.distributedReadyFrames?.isNotEmpty() == true),
            previewManifest = seekPreviewManifestState.value,
            onFocused = { revealProgress() },
            onSeekFocusLocked = {
                onSeekBarFocused(seekBarFocusLockState, rootSeekDirectionState, rootSeekHoldStartedAtState, rootSeekLastEventAtState, rootSeekLastAppliedAtState)
            },
            onFocusExit = { resetSeekState() },
            onSeekPreview = ::previewSeekToPosition,
            onSeekCommit = ::commitSeekRequest,
            onSeekClick = ::onSeekToFraction
        )
        Spacer(Modifier.height(18f.scaledDp()))

        // On TV the pills lie in a fixed row; elsewhere they scroll sideways when space runs
        // short.
        Row(
            modifier = if (isTv) Modifier.fillMaxWidth() else Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (playback.type == "episode") {
                // Opens the episodes panel and keeps the controls flagged visible, which pauses
                // the auto-hide effect.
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
            // Left from Info goes to Episodes when that pill exists; otherwise it is cancelled.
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
            // The weighted spacer takes the row's leftover width, keeping the pills at the start.
            Spacer(Modifier.weight(1f))
        }
    }

    // Shown only during the last ten seconds before a known next episode; the prompt's button
    // starts it at once.
    if (nextCountdown != null) {
        NextEpisodePrompt(
            countdown = nextCountdown,
            title = nextEpisode?.title.orEmpty(),
            scale = uiScale,
            onPlay = { handleCountdownEnd() },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 42f.scaledDp(), bottom = 132f.scaledDp())
        )
    }

    // A new panel value also creates a new requester, so the panel's focus effect finds the
    // element it should focus. For example, scale 0.5 gives 260 dp, raised to 380; scale 1.12
    // gives 582.4 dp, lowered to 560.
    if (panelState.value != VodOverlayPanel.NONE) {
        VodPanel(
            panel = panelState.value,
            // A fresh requester for each panel and target; the panel is 520 scaled dp wide, within
            // 380 to 560 dp.
            firstRequester = remember(panelState.value, playback.key) { FocusRequester() },
            panelWidth = (520f * uiScale).dp.coerceIn(380.dp, 560.dp),
            player = player,
            playback = playback,
            episodes = orderedEpisodes,
            currentEpisode = currentEpisode,
            details = infoBundleState.value.first,
            categoryName = infoBundleState.value.second,
            scale = uiScale,
            onClose = { dismissPanel() },
            onEpisode = ::handlePanelAction,
            onInteract = { revealPanel() }
        )
    }
}

// Click and focus handlers for the player overlay, plus the sizing helpers it uses.

private fun dpScaled(scale: Float, value: Float): Dp = Dp(value * scale)

// Scales a size, but never lets it drop below 76% of the unscaled value.
private fun scaledAtLeast(scale: Float, value: Int): Int =
    (value * scale).toInt().coerceAtLeast((value * 0.76f).toInt())

/**
 * The back button's close, using the same guarded path with the back_button reason.
 */
private fun onBackButtonClick(
    playback: PlaybackTarget,
    player: ExoPlayer,
    scope: CoroutineScope,
    closingVod: MutableState<Boolean>,
    seekBarFocusLock: MutableState<Boolean>,
    rootSeekDirection: MutableIntState,
    rootSeekHoldStartedAt: MutableLongState,
    rootSeekLastEventAt: MutableLongState,
    rootSeekLastAppliedAt: MutableLongState,
    pendingSeekMs: MutableState<Long?>,
    resumeAfterSeek: MutableState<Boolean>,
    resumeCaptureJob: MutableState<Job?>,
    onClose: () -> Unit,
    catalog: CatalogRepository,
    distributedPlayerView: MutableState<PlayerView?>,
) {
    safeCloseVod(
        playback,
        player,
        scope,
        closingVod,
        seekBarFocusLock,
        rootSeekDirection,
        rootSeekHoldStartedAt,
        rootSeekLastEventAt,
        rootSeekLastAppliedAt,
        pendingSeekMs,
        resumeAfterSeek,
        resumeCaptureJob,
        onClose,
        catalog,
        distributedPlayerView,
        "back_button",
    )
}

/**
 * Opens the settings panel and counts as an interaction.
 */
private fun onSettingsClick(
    overlayPanel: MutableState<VodOverlayPanel>,
    titleOnlyVisible: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
) {
    overlayPanel.value = VodOverlayPanel.SETTINGS
    interact(titleOnlyVisible, overlayVisible, interactionTick)
}

private fun onPreviousEpisodeClick(
    previousEpisode: SeriesEpisodeEntity?,
    provisioning: IptvProvisioning,
    playback: PlaybackTarget,
    scope: CoroutineScope,
    seriesItem: State<CatalogItemEntity?>,
    catalog: CatalogRepository,
    playerManager: PlayerManager,
    playerReady: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    titleOnlyVisible: MutableState<Boolean>,
    overlayPanel: MutableState<VodOverlayPanel>,
    canShowPlayerControls: Boolean,
    distributedPlayerView: MutableState<PlayerView?>,
    interactionTick: MutableIntState,
    playRequester: FocusRequester,
) {
    // Does nothing when there is no previous episode.
    previousEpisode?.let {
        playEpisode(provisioning, playback, scope, seriesItem, catalog, playerManager, playerReady, overlayVisible, titleOnlyVisible, overlayPanel, canShowPlayerControls, distributedPlayerView, interactionTick, playRequester, it)
    }
}

private fun onPlayPauseClick(
    player: ExoPlayer,
    titleOnlyVisible: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
) {
    // Logs whether the player was playing. The toggle below decides from playWhenReady instead.
    val before = player.isPlaying
    Log.d("VodNav", "PLAY_PAUSE before=$before")
    // A player that wants to play is paused; otherwise playback is requested.
    if (player.playWhenReady) player.pause() else player.play()
    interact(titleOnlyVisible, overlayVisible, interactionTick)
}

/**
 * Steps the pending scrub 5 seconds back and focuses the seek bar. It returns true so the d-pad
 * event is consumed.
 */
private fun onSeekBackClick(
    player: ExoPlayer,
    pendingSeekMs: MutableState<Long?>,
    durationMs: MutableLongState,
    resumeAfterSeek: MutableState<Boolean>,
    positionMs: MutableLongState,
    titleOnlyVisible: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
    canShowPlayerControls: Boolean,
    scope: CoroutineScope,
    distributedPlayerView: MutableState<PlayerView?>,
    seekRequester: FocusRequester,
): Boolean {
    previewSeekBy(player, pendingSeekMs, durationMs, resumeAfterSeek, positionMs, titleOnlyVisible, overlayVisible, interactionTick, -5_000L)
    showControlsAndFocusSeek(canShowPlayerControls, scope, distributedPlayerView, titleOnlyVisible, overlayVisible, interactionTick, seekRequester)
    return true
}

/**
 * Steps the pending scrub 5 seconds forward and focuses the seek bar. It returns true so the event
 * is consumed.
 */
private fun onSeekForwardClick(
    player: ExoPlayer,
    pendingSeekMs: MutableState<Long?>,
    durationMs: MutableLongState,
    resumeAfterSeek: MutableState<Boolean>,
    positionMs: MutableLongState,
    titleOnlyVisible: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
    canShowPlayerControls: Boolean,
    scope: CoroutineScope,
    distributedPlayerView: MutableState<PlayerView?>,
    seekRequester: FocusRequester,
): Boolean {
    previewSeekBy(player, pendingSeekMs, durationMs, resumeAfterSeek, positionMs, titleOnlyVisible, overlayVisible, interactionTick, +5_000L)
    showControlsAndFocusSeek(canShowPlayerControls, scope, distributedPlayerView, titleOnlyVisible, overlayVisible, interactionTick, seekRequester)
    return true
}

/**
 * Starts the next episode with the controls raised. It does nothing when there is none.
 */
private fun onNextEpisodeClick(
    nextEpisode: SeriesEpisodeEntity?,
    provisioning: IptvProvisioning,
    playback: PlaybackTarget,
    scope: CoroutineScope,
    seriesItem: State<CatalogItemEntity?>,
    catalog: CatalogRepository,
    playerManager: PlayerManager,
    playerReady: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    titleOnlyVisible: MutableState<Boolean>,
    overlayPanel: MutableState<VodOverlayPanel>,
    canShowPlayerControls: Boolean,
    distributedPlayerView: MutableState<PlayerView?>,
    interactionTick: MutableIntState,
    playRequester: FocusRequester,
) {
    nextEpisode?.let {
        playEpisode(provisioning, playback, scope, seriesItem, catalog, playerManager, playerReady, overlayVisible, titleOnlyVisible, overlayPanel, canShowPlayerControls, distributedPlayerView, interactionTick, playRequester, it)
    }
}

/**
 * Runs when the seek bar takes focus: it sets the lock and starts the hold timing fresh.
 */
private fun onSeekBarFocused(
    seekBarFocusLock: MutableState<Boolean>,
    rootSeekDirection: MutableIntState,
    rootSeekHoldStartedAt: MutableLongState,
    rootSeekLastEventAt: MutableLongState,
    rootSeekLastAppliedAt: MutableLongState,
) {
    seekBarFocusLock.value = true
    resetRootSeekHold(rootSeekDirection, rootSeekHoldStartedAt, rootSeekLastEventAt, rootSeekLastAppliedAt)
    Log.d("VodSeekFocus", "FOCUS_LOCK=1")
}

private fun onSeekBarFractionChange(
    durationMs: MutableLongState,
    player: ExoPlayer,
    pendingSeekMs: MutableState<Long?>,
    resumeAfterSeek: MutableState<Boolean>,
    positionMs: MutableLongState,
    titleOnlyVisible: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
    fraction: Float,
) {
    // A negative duration is treated as zero, so the target cannot go negative.
    val total = durationMs.longValue.coerceAtLeast(0L)
    // The fraction is clamped to 0 to 1. For example, 3,600,000 ms at 0.25 gives 900,000, and at
    // 1.3 it gives 3,600,000; with the duration unknown the target is 0.
    val target = (total * fraction.coerceIn(0f, 1f)).toLong()
    // Previewing first records the resume flag and pauses if needed, so the commit right after can
    // resume correctly.
    previewSeekTo(player, pendingSeekMs, durationMs, resumeAfterSeek, positionMs, titleOnlyVisible, overlayVisible, interactionTick, target)
    // The commit follows immediately, so a tap never leaves a pending scrub behind.
    commitPendingSeek(player, pendingSeekMs, durationMs, positionMs, resumeAfterSeek)
    // The interaction is counted after the commit; with no scrub pending any more, the auto-hide
    // timer can run again.
    interact(titleOnlyVisible, overlayVisible, interactionTick)
}

/**
 * Opens the episodes panel and counts as an interaction.
 */
private fun onEpisodesClick(
    overlayPanel: MutableState<VodOverlayPanel>,
    titleOnlyVisible: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
) {
    overlayPanel.value = VodOverlayPanel.EPISODES
    interact(titleOnlyVisible, overlayVisible, interactionTick)
}

/**
 * Opens the info panel and counts as an interaction.
 */
private fun onInfoClick(
    overlayPanel: MutableState<VodOverlayPanel>,
    titleOnlyVisible: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
) {
    overlayPanel.value = VodOverlayPanel.INFO
    interact(titleOnlyVisible, overlayVisible, interactionTick)
}

/**
 * The next-episode prompt's action. It does nothing when no next episode is known.
 */
private fun onNextEpisodeOverlayClick(
    nextEpisode: SeriesEpisodeEntity?,
    provisioning: IptvProvisioning,
    playback: PlaybackTarget,
    scope: CoroutineScope,
    seriesItem: State<CatalogItemEntity?>,
    catalog: CatalogRepository,
    playerManager: PlayerManager,
    playerReady: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    titleOnlyVisible: MutableState<Boolean>,
    overlayPanel: MutableState<VodOverlayPanel>,
    canShowPlayerControls: Boolean,
    distributedPlayerView: MutableState<PlayerView?>,
    interactionTick: MutableIntState,
    playRequester: FocusRequester,
) {
    nextEpisode?.let {
        playEpisode(provisioning, playback, scope, seriesItem, catalog, playerManager, playerReady, overlayVisible, titleOnlyVisible, overlayPanel, canShowPlayerControls, distributedPlayerView, interactionTick, playRequester, it)
    }
}

/**
 * Closes any panel and counts as an interaction, which brings the transport controls back.
 */
private fun onOverlayClosed(
    overlayPanel: MutableState<VodOverlayPanel>,
    titleOnlyVisible: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
) {
    overlayPanel.value = VodOverlayPanel.NONE
    interact(titleOnlyVisible, overlayVisible, interactionTick)
}

/**
 * A round control. Disabled controls stay focusable but faded to 35% opacity and ignore clicks.
 * The optional seek callbacks replace left and right focus moves for the movie Play button.
 */
@Composable
private fun CircleControl(
    label: String,
    size: Dp,
    requester: FocusRequester,
    onClick: () -> Unit,
    fontSize: Int,
    leftTarget: FocusRequester? = null,
    rightTarget: FocusRequester? = null,
    upTarget: FocusRequester? = null,
    downTarget: FocusRequester? = null,
    isPrimary: Boolean = false,
    isEnabled: Boolean = true,
    onFocus: () -> Unit = {},
    onSeekBack: (() -> Boolean)? = null,
    onSeekForward: (() -> Boolean)? = null
) {
    // The enabled check is inside the click lambda, so focus and d-pad movement still work on a
    // disabled button.
    TvFocusableBox(
        onClick = {
            if (isEnabled) {
                onClick()
            }
        },
        // Outside TV mode the control keeps a minimum touch size.
        modifier = Modifier
            .size(if (LocalConfiguration.current.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION) size else size.coerceAtLeast(44.dp))
            .graphicsLayer { alpha = if (isEnabled) 1f else 0.35f },
        focusedScale = if (isPrimary) 1.07f else 1.055f,
        cornerRadius = size / 2,
        focusedBorderColor = Color.White,
        normalBorder = if (isPrimary) UltraColors.red else Color(0x66FFFFFF),
        containerColor = if (isPrimary) UltraColors.red else Color(0x9A090B10),
        focusRequester = requester,
        focusLeft = leftTarget,
        focusRight = rightTarget,
        focusUp = upTarget,
        focusDown = downTarget,
        onDpadLeft = onSeekBack,
        onDpadRight = onSeekForward,
        onFocusChange = onFocus
    ) { focused ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(if (focused && !isPrimary) Color(0x66FF1744) else Color.Transparent),
            contentAlignment = Alignment.Center
        ) {
            // Labels are glyph strings; two lines are allowed so a longer label is not cut.
            UltraText(label, fontSize = fontSize, color = Color.White, bold = true, maxLines = 2)
        }
    }
}

// Focusable pill-shaped control with a centred text label.
@Composable
private fun PillControl(
    text: String,
    requester: FocusRequester,
    leftTarget: FocusRequester?,
    rightTarget: FocusRequester?,
    upTarget: FocusRequester?,
    downTarget: FocusRequester?,
    scale: Float,
    onFocus: () -> Unit,
    onClick: () -> Unit
) {
    // Height, padding and corner radius scale together, so the pill keeps its shape at any scale.
    TvFocusableBox(
        modifier = Modifier.height(48.dp * scale),
        focusedScale = 1.04f,
        contentPadding = PaddingValues(horizontal = 20.dp * scale),
        cornerRadius = 24.dp * scale,
        focusedBorderColor = UltraColors.red,
        unfocusedBorderColor = Color(0x66FFFFFF),
        containerColor = Color(0xA313161C),
        onClick = onClick,
        focusRequester = requester,
        focusLeft = leftTarget,
        focusRight = rightTarget,
        focusUp = upTarget,
        focusDown = downTarget,
        onFocused = onFocus
    ) { focused ->
        Box(
            Modifier
                .fillMaxHeight()
                .background(if (focused) Color(0x551D0710) else Color.Transparent),
            contentAlignment = Alignment.Center
        ) {
            // Text size scales with the control but never drops below 12.
            UltraText(
                text = text,
                fontSize = (15 * scale).toInt().coerceAtLeast(12),
                bold = true,
                maxLines = 1
            )
        }
    }
}

// Seek preview frame: shows the nearest ready distributed frame when one exists,
// otherwise a tile cut out of a sprite sheet.
@Composable
private fun ServerSeekPreviewFrame(
    manifest: SeekPreviewManifestDto,
    positionMs: Long,
    previewWidth: Dp,
    previewHeight: Dp
) {
    // The context is used to build image requests and to reach Coil's shared image loader for
    // preloading.
    val context = LocalContext.current
    // The interval is at least one second, which also avoids dividing by zero for a manifest with
    // an interval of 0.
    val previewIntervalMs = manifest.intervalMs.coerceAtLeast(1_000L)
    // Distributed frames are preferred whenever a base URL exists and at least one frame is ready.
    if (manifest.distributedFrameBaseUrl.isNotBlank() && manifest.distributedReadyFrames.isNotEmpty()) {
        // For example, with a 5,000 ms interval, a position of 37,000 ms asks for frame 7.
        val requestedFrameIndex = (positionMs.coerceAtLeast(0L) / previewIntervalMs).toInt()
        // Picks the nearest ready frame. With frame 7 requested and frames 3, 9 and 12 ready, 9
        // wins (distance 2 against 4).
        val frameIndex = remember(requestedFrameIndex, manifest.distributedReadyFrames) {
            manifest.distributedReadyFrames.minByOrNull { abs(it - requestedFrameIndex) }
        }
        if (frameIndex != null) {
            // Names the file frame_ plus a six-digit index, for example frame_000009.jpg, with the
            // manifest revision as a query parameter.
            val imageUrl = manifest.distributedFrameBaseUrl.trimEnd('/') +
                "/frame_" + frameIndex.toString().padStart(6, '0') + ".jpg" +
                "?rev=" + manifest.revision
            // The full URL, revision included, is the memory and disk cache key, so a new revision
            // is fetched rather than served from cache.
            val imageRequest = ImageRequest.Builder(context)
                .data(imageUrl)
                .crossfade(false)
                .memoryCacheKey(imageUrl)
                .diskCacheKey(imageUrl)
                .build()
            AsyncImage(
                model = imageRequest,
                contentDescription = null,
                contentScale = ContentScale.FillBounds,
                modifier = Modifier.fillMaxSize()
            )
            // A distributed frame was drawn, so the sprite fallback below is skipped.
            return
        }
    }

    val spriteUrls = manifest.spriteUrls
    // With neither distributed frames nor sprites, the framed box stays empty.
    if (spriteUrls.isEmpty()) return

    // Rows and columns are forced to at least 1, so the tile math below cannot divide by zero.
    val columns = manifest.columns.coerceAtLeast(1)
    val rows = manifest.rows.coerceAtLeast(1)
    val framesPerSprite = columns * rows
    // For example, 3 sprites of 5 columns by 4 rows give 60 available frames.
    val availableFrames = (spriteUrls.size * framesPerSprite).coerceAtLeast(1)
    // A positive declared frame count is capped at the available frames; a missing one falls back
    // to all available frames. For example, 50 declared against 60 available gives 50.
    val totalFrames = manifest.totalFrames.takeIf { it > 0 }?.coerceAtMost(availableFrames)
        ?: availableFrames
    // With 50 frames and a 10,000 ms interval, 370,000 ms gives frame 37. Positions past the end
    // use the last frame.
    val frameIndex = (positionMs.coerceAtLeast(0L) / previewIntervalMs)
        .toInt()
        .coerceIn(0, totalFrames - 1)
    // Frame 37 with 20 frames per sheet lies on sheet 1, at local index 17.
    val spriteIndex = (frameIndex / framesPerSprite).coerceIn(0, spriteUrls.lastIndex)
    val localIndex = frameIndex % framesPerSprite
    // Local index 17 with 5 columns is column 2, row 3.
    val column = localIndex % columns
    val row = localIndex / columns
    val spriteUrl = spriteUrls[spriteIndex]

    // Preload the neighbouring sprite sheets (two on each side).
    LaunchedEffect(spriteIndex, manifest.spriteUrls) {
        // Preloads up to two sheets on each side, clipped to the list, so scrubbing across a sheet
        // boundary finds the image ready.
        val start = (spriteIndex - 2).coerceAtLeast(0)
        val end = (spriteIndex + 2).coerceAtMost(manifest.spriteUrls.lastIndex)
        for (index in start..end) {
            // Enqueued requests are not tied to this composition, so they finish even after the
            // thumbnail leaves.
            Coil.imageLoader(context).enqueue(
                ImageRequest.Builder(context)
                    .data(manifest.spriteUrls[index])
                    .crossfade(false)
                    .build()
            )
        }
    }

    // The clip cuts the oversized sheet down to one tile.
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(8.dp))
    ) {
        // The sheet URL is its own cache key, so every frame on a sheet reuses one download.
        val imageRequest = ImageRequest.Builder(context)
            .data(spriteUrl)
            .crossfade(false)
            .memoryCacheKey(spriteUrl)
            .diskCacheKey(spriteUrl)
            .build()
        // The whole sheet is drawn at columns times rows tile sizes, then shifted left and up by
        // the tile's column and row. For example, column 2, row 3 shifts by two widths and three
        // heights.
        AsyncImage(
            model = imageRequest,
            contentDescription = null,
            contentScale = ContentScale.FillBounds,
            modifier = Modifier
                .wrapContentSize(
                    align = Alignment.TopStart,
                    unbounded = true
                )
                .requiredWidth(previewWidth * columns.toFloat())
                .requiredHeight(previewHeight * rows.toFloat())
                .offset(
                    x = previewWidth * -column.toFloat(),
                    y = previewHeight * -row.toFloat()
                )
        )
    }
}

// The seek bar's thumbnail: the preview frame for positionMs in a framed box, with the time it
// shows. Without a manifest the framed box still shows, just empty.
@Composable
private fun VodTimelineThumbnail(
    manifest: SeekPreviewManifestDto?,
    positionMs: Long,
    durationMs: Long,
    loading: Boolean,
    width: Dp,
    height: Dp,
    rawFlicker: Boolean,
) {
    // The framed box is drawn even without a manifest, so the time label has a background.
    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xF20A0B0E))
            .border(width = 2.dp, color = Color.White, shape = RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The frame sits under the time label, which is composed after it.
        manifest?.let { m ->
            ServerSeekPreviewFrame(
                manifest = m,
                positionMs = positionMs,
                previewWidth = width,
                previewHeight = height,
            )
        }
        Box(
            modifier = Modifier
                .padding(bottom = 6.dp)
                .background(Color(0xD9000000), RoundedCornerShape(7.dp))
                .padding(horizontal = 10.dp, vertical = 5.dp),
        ) {
            // Shows the time being previewed, formatted by formatTime.
            UltraText(text = formatTime(positionMs), fontSize = 13, isFocused = true)
        }
    }
}

/**
 * A focusable seek bar. Held left or right previews accelerating jumps, release commits, and a tap
 * commits at once. Its hold timing is kept here, apart from the root hold state.
 */
@Composable
private fun SeekControl(
    positionMs: Long,
    durationMs: Long,
    requester: FocusRequester,
    focusUp: FocusRequester,
    focusDown: FocusRequester,
    scale: Float,
    showPreview: Boolean,
    previewManifest: SeekPreviewManifestDto?,
    onFocused: () -> Unit,
    onSeekFocusLocked: () -> Unit,
    onFocusExit: () -> Unit,
    onSeekPreview: (Long) -> Unit,
    onSeekCommit: () -> Unit,
    onSeekClick: (Float) -> Unit
) {
    // Flips to true in the focus callback and to false on exit. It enlarges the dot from 12 to 18
    // dp and recolours it.
    var seekFocused by remember { mutableStateOf(false) }
    var seekDirection by remember { mutableIntStateOf(0) }
    var seekHoldStartedAt by remember { mutableLongStateOf(0L) }
    var lastSeekEventAt by remember { mutableLongStateOf(0L) }
    var lastSeekAppliedAt by remember { mutableLongStateOf(0L) }

    // The seek step grows the longer one direction is held; repeats closer than 200 ms are dropped.
    fun seekStep(direction: Int): Long {
        val now = SystemClock.uptimeMillis()
        // Same rules as handleRootSeekHold: a reversal or a gap over 420 ms starts a new hold at
        // the 5-second step.
        val isNewHold = seekDirection != direction || now - lastSeekEventAt > 420L
        if (isNewHold) {
            seekDirection = direction
            seekHoldStartedAt = now
            lastSeekAppliedAt = 0L
        }
        lastSeekEventAt = now
        // Throttled repeats return 0, which handleDirectionalSeek treats as no move but still
        // consumes.
        if (!isNewHold && lastSeekAppliedAt > 0L && now - lastSeekAppliedAt < 200L) return 0L
        lastSeekAppliedAt = now
        // Held time since the hold began; for example, 2,500 ms held gives 20-second jumps.
        val heldFor = (now - seekHoldStartedAt).coerceAtLeast(0L)
        val jump = when {
            heldFor < 900L -> 5_000L
            heldFor < 2_200L -> 10_000L
            heldFor < 4_500L -> 20_000L
            else -> 30_000L
        }
        // The direction's sign carries into the jump: -1 with 10,000 gives -10,000.
        return jump * direction
    }

    fun handleDirectionalSeek(direction: Int): Boolean {
        val delta = seekStep(direction)
        if (delta != 0L) {
            // The upper bound is the larger of duration and position. For example, at 100,000 of
            // 120,000, a +30,000 jump previews 120,000.
            val safeDuration = durationMs.coerceAtLeast(positionMs)
            onSeekPreview((positionMs + delta).coerceIn(0L, safeDuration))
        }
        // Always consumes the d-pad event, so left and right never move focus off the bar.
        return true
    }

    // The floor of 1 avoids dividing by zero. For example, 30,000 of 120,000 gives 0.25, and an
    // unknown duration gives 1 after clamping whenever the position is positive.
    val safeDurationMs = durationMs.coerceAtLeast(1L)
    val progress = (positionMs.toFloat() / safeDurationMs.toFloat()).coerceIn(0f, 1f)
    val barHeight = 4.dp * scale
    val dotSize = (if (seekFocused) 18.dp else 12.dp) * scale
    val previewWidth = 300.dp * scale
    val previewHeight = 169.dp * scale
    // The control grows from 44 to 226 scaled dp while the thumbnail shows, making room for the
    // 169 dp preview above the bar.
    val controlHeight = if (showPreview) 226.dp * scale else 44.dp * scale
    TvFocusableBox(
        modifier = Modifier.fillMaxWidth().height(controlHeight)
            .onPreviewKeyEvent { keyEvent ->
                if (keyEvent.key != Key.DirectionLeft && keyEvent.key != Key.DirectionRight) {
                    // Only left and right are handled here; other keys pass on.
                    false
                } else if (keyEvent.type == KeyEventType.KeyUp) {
                    // On release, the hold state is cleared and the previewed target is committed,
                    // so letting go of the arrow applies the seek.
                    seekDirection = 0
                    seekHoldStartedAt = 0L
                    lastSeekAppliedAt = 0L
                    onSeekCommit()
                    true
                } else {
                    // Key-down passes through to the d-pad handlers given to TvFocusableBox below.
                    false
                }
            },
        onClick = {},
        focusedScale = 1f,
        contentPadding = PaddingValues(10.dp),
        containerColor = Color.Transparent,
        focusedContainerColor = Color.Transparent,
        focusRequester = requester,
        nextFocusLeft = FocusRequester.Cancel,
        nextFocusRight = FocusRequester.Cancel,
        focusUp = focusUp,
        focusDown = focusDown,
        onDpadLeft = { handleDirectionalSeek(-1) },
        onDpadRight = { handleDirectionalSeek(1) },
        onRecordExitFocus = {
            onFocusExit()
            seekFocused = false
        },
        onFocusChange = {
            onSeekFocusLocked()
            onFocused()
            seekFocused = true
        }
    ) {
        // The thumbnail row sits above the bar and appears only while previewing.
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp * scale)) {
            if (showPreview) {
                BoxWithConstraints(modifier = Modifier.fillMaxWidth().height(previewHeight)) {
                    // The thumbnail follows the progress across the free width. For example, 1,000
                    // dp wide, a 300 dp preview and 0.5 progress give 350 dp.
                    val previewOffset = ((maxWidth - previewWidth) * progress).coerceAtLeast(0.dp)
                    Box(modifier = Modifier.offset(x = previewOffset)) {
                        VodTimelineThumbnail(
                            manifest = previewManifest,
                            positionMs = positionMs,
                            durationMs = durationMs,
                            loading = false,
                            width = previewWidth,
                            height = previewHeight,
                            rawFlicker = false
                        )
                    }
                }
            }
            BoxWithConstraints(
                modifier = Modifier.fillMaxWidth().height(dotSize)
                    .pointerInput(onSeekClick) {
                        // Converts the tap's x into a fraction of the bar's width. For example,
                        // 250 px on a 1,000 px bar gives 0.25; the width floor of 1 avoids
                        // division by zero.
                        detectTapGestures { offset ->
                            onSeekClick((offset.x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f))
                        }
                    }
            ) {
                // The dot travels over the width less its own size, so at progress 1 it ends flush
                // with the right edge.
                val dotX = (maxWidth - dotSize) * progress
                Box(
                    modifier = Modifier.fillMaxWidth().align(Alignment.CenterStart)
                        .height(barHeight).background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.34f), MaterialTheme.shapes.small)
                )
                // The filled track is drawn over the full-width background track in the primary
                // colour.
                Box(
                    modifier = Modifier.fillMaxWidth(progress).align(Alignment.CenterStart)
                        .height(barHeight).background(MaterialTheme.colorScheme.primary, MaterialTheme.shapes.small)
                )
                Box(
                    modifier = Modifier.offset(x = dotX).align(Alignment.CenterStart).size(dotSize)
                        .background(
                            if (seekFocused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                            CircleShape
                        )
                )
            }
        }
    }
}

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
    player: Player,
    onInteract: () -> Unit,
    onClose: () -> Unit,
) {
    // When the panel changes, focus goes to whichever element holds firstRequester; runCatching
    // ignores the case where none is attached yet.
    LaunchedEffect(panel) {
        runCatching { firstRequester.requestFocus() }
    }

    // A translucent scrim covers the video, with the panel pinned to the right edge.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x33000000)),
        contentAlignment = Alignment.TopStart,
    ) {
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
                UltraText(panelTitle(panel), size = (scale * 22f).toInt().coerceAtLeast(18), bold = true)
                Spacer(Modifier.weight(1f))
                // The close button is the panel's first focus target when the panel has nothing
                // else to focus: info, or an empty episode list.
                TvFocusableBox(
                    onClick = onClose,
                    modifier = Modifier
                        .size((42f * scale).dp)
                        .then(
                            // The close button takes the initial focus when the panel has nothing else to focus.
                            if (panel == VodOverlayPanel.INFO || (panel == VodOverlayPanel.EPISODES && episodes.isEmpty())) {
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
                    UltraText(
                        "✕",
                        size = 18,
                        bold = true,
                    )
                }
            }

            Spacer(Modifier.height((scale * 22f).dp))

            // Each panel type draws its own content. Episodes and settings attach firstRequester
            // to their own first element.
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
                // NONE draws nothing, though this composable is only reached when a panel is open.
                VodOverlayPanel.NONE -> Unit
            }
        }
    }
}

// Episode panel: a row of season tabs above a list of the selected season's episodes.
@Composable
private fun EpisodePanelContent(
    episodes: List<SeriesEpisodeEntity>,
    currentEpisode: SeriesEpisodeEntity?,
    firstRequester: FocusRequester,
    scale: Float,
    onEpisode: (SeriesEpisodeEntity) -> Unit,
) {
    // An empty list shows a notice and returns before any state is created, since seasons.first()
    // below would fail on it.
    if (episodes.isEmpty()) {
        UltraText("Nenhum episódio disponível nesta temporada.", size = 14, color = UltraColors.Muted)
        return
    }
    // Distinct season numbers in ascending order; for example, 2, 1, 2, 3 gives 1, 2, 3.
    val seasons = remember(episodes) { episodes.map { it.seasonNumber }.distinct().sorted() }
    // Starts on the current episode's season, or on the first season if the episode is missing or
    // its season is not listed. It resets when the current episode changes.
    val selectedSeasonState = remember(episodes, currentEpisode?.key) {
        mutableIntStateOf(currentEpisode?.seasonNumber?.takeIf { it in seasons } ?: seasons.first())
    }
    val selectedSeason = selectedSeasonState.intValue
    // One requester per season tab, rebuilt when the season list changes.
    val seasonRequesters = remember(seasons) { seasons.map { FocusRequester() } }
    // The season row starts scrolled to the selected tab.
    val seasonState = rememberLazyListState(seasons.indexOf(selectedSeason).coerceAtLeast(0))
    val scope = rememberCoroutineScope()
    // Queues season-tab focus moves on this composable's scope; it is cancelled on dispose.
    val seasonMoves = remember(seasons) { DpadFocusQueue(scope) }
    // Last focused season tab, shared with the tab key handlers.
    val focusedSeason = remember(seasons) { intArrayOf(seasons.indexOf(selectedSeason).coerceAtLeast(0)) }
    DisposableEffect(seasonMoves) { onDispose { seasonMoves.cancel() } }
    // Only the selected season's episodes are listed; changing the tab refilters.
    val visibleEpisodes = remember(episodes, selectedSeason) { episodes.filter { it.seasonNumber == selectedSeason } }
    val episodeKeys = remember(visibleEpisodes) { visibleEpisodes.map { it.key } }
    // Finds the current episode's row in the visible season. If it is not there, the list starts
    // at row 0.
    val initialIndex = remember(episodeKeys, currentEpisode?.key) {
        visibleEpisodes.indexOfFirst { it.key == currentEpisode?.key || it.id == currentEpisode?.id }.coerceAtLeast(0)
    }
    // The initial row reuses firstRequester, so the panel's focus effect lands on it. For example,
    // with initialIndex 2 the list is [new, new, firstRequester, new, …].
    val requesters = remember(episodeKeys, firstRequester, initialIndex) {
        episodeKeys.mapIndexed { index, _ -> if (index == initialIndex) firstRequester else FocusRequester() }
    }
    // key(selectedSeason) gives each season its own list state, starting at that season's initial
    // row.
    val listState = key(selectedSeason) { rememberLazyListState(initialIndex) }
    // Last focused episode row, shared with the row key handlers.
    val focusedIndex = remember(episodeKeys) { intArrayOf(initialIndex) }
    // Episode focus moves get their own queue, rebuilt when the visible episodes change and
    // cancelled on dispose.
    val focusMoves = remember(episodeKeys) { DpadFocusQueue(scope) }
    DisposableEffect(focusMoves) { onDispose { focusMoves.cancel() } }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Season tabs sit in a horizontal lazy row above the episode list.
        LazyRow(
            state = seasonState,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            seasonsRow(
                seasons = seasons,
                scale = scale,
                requesters = seasonRequesters,
                selectedSeason = selectedSeasonState,
                focusMoves = seasonMoves,
                listState = seasonState,
                focusedIndex = focusedSeason,
                episodeRequesters = requesters,
                focusedEpisode = focusedIndex,
            )
        }
        Spacer(Modifier.height((14f * scale).dp))
        // The episode list takes the remaining height through its weight.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            state = listState,
        ) {
            episodesColumn(
                episodes = visibleEpisodes,
                currentEpisode = currentEpisode,
                scale = scale,
                requesters = requesters,
                seasonRequesters = seasonRequesters,
                seasons = seasons,
                onSelected = onEpisode,
                focusMoves = focusMoves,
                focusedIndex = focusedIndex,
                listState = listState,
                selectedSeason = selectedSeasonState,
            )
        }
    }
}

// Season tabs: a click selects the season, left and right move along the tabs, and down goes
// back to the last focused episode row.
private fun LazyListScope.seasonsRow(
    seasons: List<Int>,
    scale: Float,
    requesters: List<FocusRequester>,
    selectedSeason: MutableIntState,
    focusMoves: DpadFocusQueue,
    listState: LazyListState,
    focusedIndex: IntArray,
    episodeRequesters: List<FocusRequester>,
    focusedEpisode: IntArray,
) {
    // Tabs are keyed by season number, which stays unique because the list is distinct.
    items(seasons.size, key = { seasons[it] }) { index ->
        val season = seasons[index]
        // Clicking selects the season. Left and right go through the queued actions, down returns
        // to the last focused episode, and gaining focus records the tab's index.
        TvFocusableBox(
            onClick = SeasonSelectAction(season, selectedSeason),
            modifier = Modifier.width((150f * scale).dp).height((44f * scale).dp),
            requester = requesters[index],
            onDpadLeft = FocusPreviousSeasonAction(focusMoves, focusedIndex, seasons, listState, requesters),
            onDpadRight = FocusNextSeasonAction(focusMoves, focusedIndex, seasons, listState, requesters),
            onDpadDown = {
                runCatching { episodeRequesters.getOrNull(focusedEpisode[0])?.requestFocus() }
                true
            },
            onFocused = { focusedIndex[0] = index },
        ) { focused -> SeasonTabBox(season, scale, selectedSeason)(this, focused) }
    }
}

// Episode rows: up and down move along the list (up from the first row goes to the selected
// season's tab), and a click plays the episode.
@OptIn(ExperimentalFoundationApi::class)
private fun LazyListScope.episodesColumn(
    episodes: List<SeriesEpisodeEntity>,
    currentEpisode: SeriesEpisodeEntity?,
    scale: Float,
    requesters: List<FocusRequester>,
    seasonRequesters: List<FocusRequester>,
    seasons: List<Int>,
    onSelected: (SeriesEpisodeEntity) -> Unit,
    focusMoves: DpadFocusQueue,
    focusedIndex: IntArray,
    listState: LazyListState,
    selectedSeason: MutableIntState,
) {
    // Rows are keyed by episode key, and requesters are indexed by position in the same order.
    itemsIndexed(episodes, key = { _, episode -> episode.key }) { index, episode ->
        TvFocusableBox(
            onClick = {
                // The clicked row is recorded before the episode starts.
                focusedIndex[0] = index
                onSelected(episode)
            },
            modifier = Modifier
                .animateItem()
                .padding(bottom = (8f * scale).dp)
                .fillMaxWidth()
                .height((76f * scale).dp),
            padding = PaddingValues((8f * scale).dp),
            requester = requesters[index],
            onDpadUp = FocusPreviousEpisodeAction(
                focusMoves, focusedIndex, episodes, seasonRequesters, seasons, listState, requesters, selectedSeason,
            ),
            onDpadDown = FocusNextEpisodeAction(focusMoves, focusedIndex, episodes, listState, requesters),
            onFocused = { focusedIndex[0] = index },
        ) { focused ->
            EpisodeRow(episode, scale, episode.key == currentEpisode?.key || episode.id == currentEpisode?.id)(this, focused)
        }
    }
}

/**
 * Reads the selected season number from the shared state.
 */
fun selectedSeasonValue(selectedSeason: MutableIntState): Int {
    return selectedSeason.intValue
}

/**
 * Writes the selected season; readers of the state recompose with the new value.
 */
fun setSelectedSeasonValue(selectedSeason: MutableIntState, value: Int) {
    selectedSeason.intValue = value
}

/**
 * Builds the dispose result that cancels the season focus queue, for use inside a
 * DisposableEffect.
 */
fun seasonQueueDisposeEffect(seasonMoves: DpadFocusQueue, disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
    return disposableEffectScope.onDispose { seasonMoves.cancel() }
}

/**
 * Builds the dispose result that cancels the episode focus queue, for use inside a
 * DisposableEffect.
 */
fun focusQueueDisposeEffect(focusMoves: DpadFocusQueue, disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
    return disposableEffectScope.onDispose { focusMoves.cancel() }
}

// Queues a focus move to the episode at targetIndex, scrolling it into view; out-of-range indices are ignored.
fun moveEpisodeFocus(
    visibleEpisodes: List<SeriesEpisodeEntity>,
    focusMoves: DpadFocusQueue,
    listState: LazyListState,
    requesters: List<FocusRequester>,
    targetIndex: Int
) {
    if (!(targetIndex >= 0 && targetIndex < visibleEpisodes.size)) {
        return
    }
    // The bounds check keeps requesters[index] in range, as long as requesters has one entry per
    // visible episode.
    focusMoves.moveTo(targetIndex) { index ->
        DpadNavigation.focusListItem(listState, index, requesters[index])
    }
}

// Queues a focus move to the season at targetIndex, scrolling it into view; out-of-range indices are ignored.
fun moveSeasonFocus(
    seasons: List<Int>,
    seasonMoves: DpadFocusQueue,
    seasonState: LazyListState,
    seasonRequesters: List<FocusRequester>,
    targetIndex: Int
) {
    if (!(targetIndex >= 0 && targetIndex < seasons.size)) {
        return
    }
    // The bounds check keeps seasonRequesters[index] in range for each move handed to the queue.
    seasonMoves.moveTo(targetIndex) { index ->
        DpadNavigation.focusListItem(seasonState, index, seasonRequesters[index])
    }
}

/**
 * The index is ignored, and the season number is the key, matching the keys used by seasonsRow.
 */
fun seasonKey(index: Int, season: Int): Any {
    return season
}

/**
 * The index is ignored, and the episode key is the row key, matching episodesColumn.
 */
fun episodeKey(index: Int, ep: SeriesEpisodeEntity): Any {
    return ep.key
}

/**
 * Draws plain season tabs in a LazyRow. Left and right move focus, down goes to firstRequester,
 * and a click selects the season. LazyRow keys must be unique, so seasons should hold distinct
 * numbers, as the list built in EpisodePanelContent does.
 */
fun seasonRowContent(
    lazyRow: LazyListScope,
    seasons: List<Int>,
    scale: Float,
    seasonRequesters: List<FocusRequester>,
    selectedSeason: MutableIntState,
    firstRequester: FocusRequester,
    seasonMoves: DpadFocusQueue,
    seasonState: LazyListState,
    focusedSeason: IntArray
): Unit {
    lazyRow.itemsIndexed(seasons, key = ::seasonKey) { index, season ->
        val selected = selectedSeasonValue(selectedSeason) == season
        // The highlight follows the selected season, not focus; focus only records the tab's
        // index.
        Box(
            modifier = Modifier
                .focusRequester(seasonRequesters[index])
                .onFocusChanged { if (it.isFocused) focusedSeason[0] = index }
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Only key-down is handled; every handled direction is consumed, even when the
                    // target index is out of range.
                    when (event.key) {
                        Key.DirectionLeft -> {
                            moveSeasonFocus(seasons, seasonMoves, seasonState, seasonRequesters, index - 1)
                            true
                        }
                        Key.DirectionRight -> {
                            moveSeasonFocus(seasons, seasonMoves, seasonState, seasonRequesters, index + 1)
                            true
                        }
                        Key.DirectionDown -> {
                            // Down goes to firstRequester, not to a remembered row.
                            firstRequester.requestFocus()
                            true
                        }
                        else -> false
                    }
                }
                .clickable { setSelectedSeasonValue(selectedSeason, season) }
                .background(if (selected) Color.DarkGray else Color.Transparent)
                .padding(horizontal = (12 * scale).dp, vertical = (6 * scale).dp)
        ) {
            Text(
                text = season.toString(),
                fontSize = (14 * scale).sp,
                color = if (selected) Color.White else Color.Gray
            )
        }
    }
}

/**
 * Draws plain episode rows. Up from the first row goes to the selected season's tab, up and down
 * otherwise move one row, and a click plays the episode. The current episode is matched by key
 * only.
 */
fun episodeListContent(
    lazyColumn: LazyListScope,
    visibleEpisodes: List<SeriesEpisodeEntity>,
    currentEpisode: SeriesEpisodeEntity,
    scale: Float,
    requesters: List<FocusRequester>,
    seasonRequesters: List<FocusRequester>,
    seasons: List<Int>,
    onEpisode: (SeriesEpisodeEntity) -> Unit,
    focusMoves: DpadFocusQueue,
    focusedIndex: IntArray,
    listState: LazyListState,
    selectedSeason: MutableIntState
): Unit {
    lazyColumn.itemsIndexed(visibleEpisodes, key = ::episodeKey) { index, ep ->
        val isCurrent = ep.key == currentEpisode.key
        Box(
            modifier = Modifier
                .focusRequester(requesters[index])
                .onFocusChanged { if (it.isFocused) focusedIndex[0] = index }
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when (event.key) {
                        Key.DirectionUp -> {
                            if (index == 0) {
                                // From the first episode, go back up to the selected season
                                val seasonIndex = seasons.indexOf(selectedSeasonValue(selectedSeason))
                                // indexOf returns -1 when the selected season is not in the list;
                                // in that case focus does not move.
                                if (seasonIndex >= 0) seasonRequesters[seasonIndex].requestFocus()
                            } else {
                                moveEpisodeFocus(visibleEpisodes, focusMoves, listState, requesters, index - 1)
                            }
                            true
                        }
                        // At the last row the index is out of range, so the move is ignored but
                        // the key is still consumed.
                        Key.DirectionDown -> {
                            moveEpisodeFocus(visibleEpisodes, focusMoves, listState, requesters, index + 1)
                            true
                        }
                        else -> false
                    }
                }
                .clickable { onEpisode(ep) }
                .background(if (isCurrent) Color.DarkGray else Color.Transparent)
                .padding(horizontal = (12 * scale).dp, vertical = (8 * scale).dp)
        ) {
            Text(
                text = ep.title,
                fontSize = (14 * scale).sp,
                color = if (isCurrent) Color.White else Color.LightGray
            )
        }
    }
}

/**
 * Shows the title, for episodes the season and episode line, a meta line and the synopsis, sized
 * against the panel scale.
 */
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
    // The current episode's own plot wins when it is not blank. Otherwise the series or movie plot
    // is used, then an empty string.
    val synopsis = currentEpisode?.plot?.takeIf { it.isNotBlank() } ?: details?.plot ?: ""
    // Blank parts are dropped before joining. For example, year 2019, a blank duration and the
    // category Drama give "2019 • Drama".
    val meta = listOfNotNull(
        details?.year?.takeIf { it.isNotBlank() },
        details?.duration?.takeIf { it.isNotBlank() },
        categoryName.takeIf { it.isNotBlank() }
    ).joinToString(" • ")

    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each text size has a floor. For example, the title at scale 0.5 would be 12 but is
        // raised to 19.
        UltraText(
            title,
            fontSize = (24f * scale).toInt().coerceAtLeast(19),
            bold = true,
            lines = 2
        )
        if (playback.type == "episode") {
            Spacer(Modifier.height((6f * scale).dp))
            UltraText(
                "Temporada ${playback.seasonNumber} • Episódio ${playback.episodeNumber}",
                fontSize = (14f * scale).toInt().coerceAtLeast(12),
                color = UltraColors.muted
            )
        }
        // When every part is blank, the meta line and its spacer are left out entirely.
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
        // A blank synopsis is replaced by a fixed fallback text, so the section is never empty.
        UltraText(
            text = synopsis.ifBlank { "Sinopse não disponível." },
            fontSize = (14f * scale).toInt().coerceAtLeast(12),
            color = Color(0xFFE1E1E1),
            lines = 12
        )
    }
}

/**
 * One speed option. The selected row gets a red border, a tinted fill and a check mark; only the
 * row given a requester can take the panel's initial focus.
 */
@Composable
private fun SpeedOptionRow(
    label: String,
    selected: Boolean,
    requester: FocusRequester?,
    scale: Float,
    onClick: () -> Unit
) {
    // Height and padding scale together; the bottom padding spaces the rows out within their own
    // height.
    TvFocusableBox(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height((52f * scale).dp)
            .padding(bottom = (6f * scale).dp),
        focusScale = 1.02f,
        corner = (12f * scale).dp,
        focusedBorderColor = UltraColors.red,
        normalBorder = if (selected) UltraColors.red else Color(0x28FFFFFF),
        containerColor = if (selected) Color(0x553D0B18) else Color(0x9913171E),
        padding = PaddingValues(horizontal = (14f * scale).dp),
        focusRequester = requester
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
            Spacer(Modifier.weight(1f))
            if (selected) {
                UltraText("✓", fontSize = 16, color = UltraColors.red, bold = true)
            }
        }
    }
}

/* ─── Settings Panel ─── */

@Composable
private fun SettingsPanelContent(
    player: Player,
    firstRequester: FocusRequester,
    scale: Float,
    onInteract: () -> Unit,
) {
    // A fixed list of speeds; 1 is labelled Normal, and every other speed is labelled with its
    // value and an x, for example 1.5x.
    val speeds = listOf(0.75f, 1f, 1.25f, 1.5f, 2f)
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top) {
        UltraText("Velocidade de reprodução", sizeSp = (14f * scale).toInt().coerceAtLeast(12), color = UltraColors.muted, bold = true)
        Spacer(Modifier.height((10f * scale).dp))
        // The first row carries firstRequester, so opening the panel focuses 0.75x rather than the
        // current speed.
        speeds.forEachIndexed { index, speed ->
            val selected = abs(player.playbackParameters.speed - speed) < 0.01f
            // Float printing gives labels such as 0.75x and 1.25x.
            val label = if (speed == 1f) "Normal" else "${speed}x"
            SpeedOptionRow(label, selected, if (index == 0) firstRequester else null, scale) {
                // Sets the speed on the player, then counts an interaction so the controls stay
                // up.
                player.setPlaybackSpeed(speed); onInteract()
            }
        }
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
    // The card is 330 scaled dp wide and sits above the bottom controls where the caller places
    // it.
    Column(
        modifier = modifier
            .width((330f * scale).dp)
            .clip(RoundedCornerShape((18f * scale).dp))
            .background(Color(0xE30B0E13))
            .border(1.dp, Color(0x44FFFFFF), RoundedCornerShape((18f * scale).dp))
            .padding((18f * scale).dp)
    ) {
        // The countdown number comes from the caller's remaining-time calculation, between 1 and
        // 10.
        UltraText("Próximo episódio em $countdown", sizeSp = (15f * scale).toInt().coerceAtLeast(12), bold = true)
        // A blank next-episode title leaves out the title line and its spacer.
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

/**
 * Gives the heading shown above each panel's content.
 */
private fun panelTitle(panel: VodOverlayPanel): String = when (panel) {
    VodOverlayPanel.EPISODES -> "Episódios"
    VodOverlayPanel.INFO -> "Mais informações"
    VodOverlayPanel.SETTINGS -> "Configurações"
    // NONE has no heading, because no panel is drawn for it.
    VodOverlayPanel.NONE -> ""
}

private fun formatTime(value: Long): String {
    // Zero and negative values show as 00:00.
    if (value <= 0L) return "00:00"
    // Integer division drops leftover milliseconds; for example, 65,999 ms counts as 65 seconds.
    val totalSeconds = value / 1000L
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    // Hours appear only when present. For example, 3,725,000 ms gives 1:02:05, and 65,000 ms gives
    // 01:05.
    return if (hours > 0L) {
        "%d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%02d:%02d".format(minutes, seconds)
    }
}

// Non-positive or implausibly large durations count as unknown (0).
internal fun validDuration(value: Long): Long {
    // Each call here passes Player.duration, so the duration states hold either a usable length or
    // 0. For example, -9 becomes 0, and 120,000 stays 120,000.
    return if (value <= 0L || value >= 4611686018427387903L) 0L else value
}
