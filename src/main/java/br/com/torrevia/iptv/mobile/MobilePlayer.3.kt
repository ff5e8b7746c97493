/*
 * Full-screen phone playback screen. It wraps the shared player from the app's PlayerManager in a
 * media3 PlayerView and draws its own overlay buttons on top. On live screens it also offers
 * channel stepping and a channel guide. Leaving goes through close(), which pauses, saves
 * progress, detaches the view, clears the MobilePlaybackCapture hook, stops the manager and then
 * calls exit. On-demand progress is also saved whenever playback stops while the screen is not
 * closing, and through the beforeStop hook registered for the current target.
 */
package br.com.torrevia.iptv.mobile

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import br.com.torrevia.iptv.R
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.ClientState
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun MobilePlayer(
    state: ClientState,
    existingSession: WatchHistoryIdentity? = null,
    resumeGuide: Boolean = false,
    onExit: ((WatchHistoryIdentity?) -> Unit)? = null
) {
    val context = LocalContext.current
    val app = context.applicationContext as TorreviaApp
    val manager = app.playerManager
    val repo = app.graph.catalogRepository
    // Only the MOVIES and SERIES screens count as on-demand; every other screen is treated as
    // live. This choice controls the controller, the bottom padding, channel loading and whether
    // saveResume writes anything.
    val vod = state.screen == TorreviaScreen.MOVIES || state.screen == TorreviaScreen.SERIES
    val live = !vod
    val scope = rememberCoroutineScope()
    var view by remember { mutableStateOf<PlayerView?>(null) }
    var playing by remember { mutableStateOf(true) }
    var controlsVisible by remember { mutableStateOf(true) }
    var fill by remember { mutableStateOf(false) }
    // The guide opens on entry only when resumeGuide is set and no existing session was passed in.
    var guide by remember { mutableStateOf(resumeGuide && existingSession == null) }
    var closing by remember { mutableStateOf(false) }
    var channels by remember { mutableStateOf<List<CatalogItemEntity>>(emptyList()) }
    // Keyed on the channel id, movie stream id and episode id, so other state changes keep the
    // same target instance and the effects keyed on it do not restart.
    val target = remember(state.currentChannelId, state.selectedMovie?.streamId, state.selectedEpisode?.id) {
        state.currentPlaybackTarget()
    }
    // Hands the target's watch-history identity to onExit when one is given; otherwise it finishes
    // the host Activity, if the context is one.
    val exit: () -> Unit = {
        if (onExit != null) onExit(target?.watchHistoryIdentity()) else (context as? Activity)?.finish()
    }

    fun close() {
        // Set before pausing so the listener's onIsPlayingChanged(false) skips its own save, and
        // so the black spinner overlay covers the screen.
        closing = true
        manager.player.pause()
        scope.launch {
            // NonCancellable lets the save finish even if the composition leaves and the scope is
            // cancelled. runCatching keeps a failed save from blocking stop and exit.
            withContext(NonCancellable) {
                runCatching { saveResume(manager, vod, repo, target) }
            }
            // The view and the hook are cleared before manager.stop(), so neither still points at
            // this screen once the player stops.
            view?.player = null
            MobilePlaybackCapture.beforeStop = null
            manager.stop()
            closing = false
            exit()
        }
    }

    // Steps through the channel list, wrapping around at both ends.
    fun change(direction: Int) {
        val list = channels
        if (list.isEmpty()) return
        // indexOfFirst gives -1 when the current stream is not in the list. With 5 channels, -1 +
        // 1 lands on index 0 and -1 - 1 gives -2.mod(5) = 3. From index 4, stepping forward gives
        // 5.mod(5) = 0.
        val current = list.indexOfFirst { it.streamId == target?.streamId }
        val next = list[(current + direction).mod(list.size)]
        // Fully qualified because the local val target shadows the top-level target() function.
        manager.playLive(br.com.torrevia.iptv.mobile.target(next, state))
    }

    // Fills the list that change() steps through; adult channels are left out, as in MobilePlayer.kt.
    LaunchedEffect(live) {
        if (live) channels = repo.allLiveChannels().filter { !AdultContentPolicy.isAdult(it) }
    }

    BackHandler { close() }

    // On each new target the view is reattached and the play/pause icon is synced. Non-live kinds
    // drop fill mode.
    LaunchedEffect(target) {
        if (target != null) {
            view?.player = manager.player
            playing = manager.player.playWhenReady
            if (target.kind != PlaybackKind.LIVE) fill = false
        }
    }

    // Keyed on target so the hook and listener capture the current target. On a change, onDispose
    // removes the old listener before the new one is added.
    DisposableEffect(target) {
        val beforeStop: () -> Unit = {
            MobilePlaybackCapture.captureBeforeStop {
                saveResume(manager, vod, repo, target)
            }
        }
        MobilePlaybackCapture.beforeStop = beforeStop
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playing = isPlaying
                // Skipped while closing, because close() already saves under NonCancellable.
                if (!isPlaying && !closing) {
                    scope.launch { saveResume(manager, vod, repo, target) }
                }
            }
        }
        manager.player.addListener(listener)
        onDispose {
            manager.player.removeListener(listener)
            MobilePlaybackCapture.beforeStop = null
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { context ->
                (LayoutInflater.from(context).inflate(R.layout.torrevia_player_texture, null, false) as PlayerView).apply {
                    // The factory attaches the player once; update re-attaches it on every
                    // recomposition.
                    player = manager.player
                    setShowSubtitleButton(false)
                    setShowNextButton(false)
                    setShowPreviousButton(false)
                    findViewById<View>(androidx.media3.ui.R.id.exo_settings)?.visibility = View.GONE
                    controllerAutoShow = true
                    controllerShowTimeoutMs = 3500
                }
            },
            modifier = if (fill) {
                // Fill mode enlarges the view by 8% on top of RESIZE_MODE_FILL, so some edges are
                // cropped.
                Modifier.fillMaxSize().graphicsLayer(scaleX = 1.08f, scaleY = 1.08f)
            } else {
                // Outside fill mode, non-live playback keeps a 76 dp band free at the bottom.
                Modifier.fillMaxSize().padding(bottom = if (live) 0.dp else 76.dp)
            },
            onRelease = {
                it.player = null
                view = null
            },
            update = {
                view = it
                it.player = manager.player
                it.useController = !live
                it.resizeMode = if (fill) AspectRatioFrameLayout.RESIZE_MODE_FILL else AspectRatioFrameLayout.RESIZE_MODE_FIT
                // On-demand playback uses the PlayerView controller, so the overlay follows its visibility.
                it.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
                    if (!live) controlsVisible = visibility == View.VISIBLE
                })
            }
        )
        // The controller is off for live playback, so this transparent layer over the video
        // toggles the overlay instead.
        if (live) {
            Box(Modifier.fillMaxSize().clickable { controlsVisible = !controlsVisible })
        }
        if (controlsVisible) {
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(14.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                PlayerIcon("back", "Voltar") { close() }
                PlayerIcon("fill", "Preencher tela") { fill = !fill }
            }
        }
        if (live && controlsVisible) {
            Row(
                modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(22.dp)
            ) {
                PlayerIcon("previous", "Canal anterior") { change(-1) }
                // The icon and label follow playing, which the listener updates from the player.
                PlayerIcon(if (playing) "pause" else "play", if (playing) "Pausar" else "Reproduzir") {
                    if (playing) manager.player.pause() else manager.player.play()
                }
                PlayerIcon("next", "Próximo canal") { change(1) }
                PlayerIcon("guide", "Guia") { guide = true }
            }
        }
        if (controlsVisible && target != null) {
            Box(Modifier.align(Alignment.CenterEnd).padding(14.dp)) {
                PlayerIcon("reload", "Recarregar") {
                    // Restarts the same target from the player's current position.
                    manager.play(target, manager.player.currentPosition)
                }
            }
        }
        // Drawn last in the Box, so it covers the video and every button while close() runs.
        if (closing) {
            Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color.White)
            }
        }
    }
    // The guide is composed outside the Box. Picking a channel closes the guide and starts that
    // channel live.
    if (live && guide) {
        ChannelGuide(
            state = state,
            onDismiss = { guide = false },
            onChannel = { channel ->
                guide = false
                manager.playLive(br.com.torrevia.iptv.mobile.target(channel, state))
            }
        )
    }
}

@Composable
fun PlayerIcon(icon: String, label: String, onClick: () -> Unit) {
    // A 44 dp rounded square whose label becomes its content description. Its icon is drawn as
    // shapes, not a resource.
    Box(
        modifier = Modifier.size(44.dp).clip(RoundedCornerShape(9.dp))
            .background(Color.Black.copy(alpha = 0.55f))
            .semantics { contentDescription = label }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.size(23.dp)) {
            val w = size.width
            val h = size.height
            val stroke = Stroke(width = w * 0.1f, cap = StrokeCap.Round)
            // Coordinates are fractions of the 23 dp canvas, so each shape scales with it. An icon
            // name not listed here draws nothing.
            when (icon) {
                "play" -> drawPath(Path().apply {
                    moveTo(w * 0.25f, h * 0.15f)
                    lineTo(w * 0.85f, h * 0.5f)
                    lineTo(w * 0.25f, h * 0.85f)
                    close()
                }, Color.White)
                "pause" -> {
                    drawRect(Color.White, Offset(w * 0.22f, h * 0.15f), Size(w * 0.18f, h * 0.7f))
                    drawRect(Color.White, Offset(w * 0.6f, h * 0.15f), Size(w * 0.18f, h * 0.7f))
                }
                "previous" -> drawPath(Path().apply {
                    moveTo(w * 0.75f, h * 0.15f)
                    lineTo(w * 0.2f, h * 0.5f)
                    lineTo(w * 0.75f, h * 0.85f)
                    close()
                }, Color.White)
                "next" -> drawPath(Path().apply {
                    moveTo(w * 0.25f, h * 0.15f)
                    lineTo(w * 0.8f, h * 0.5f)
                    lineTo(w * 0.25f, h * 0.85f)
                    close()
                }, Color.White)
                "back" -> {
                    drawLine(Color.White, Offset(w * 0.65f, h * 0.15f), Offset(w * 0.3f, h * 0.5f), w * 0.1f, StrokeCap.Round)
                    drawLine(Color.White, Offset(w * 0.3f, h * 0.5f), Offset(w * 0.65f, h * 0.85f), w * 0.1f, StrokeCap.Round)
                }
                "fill" -> drawRect(Color.White, Offset(w * 0.1f, h * 0.2f), Size(w * 0.8f, h * 0.6f), style = stroke)
                "guide" -> for (row in 1..3) {
                    // Rows 1 to 3 give lines at a quarter, half and three quarters of the height.
                    val y = h * row / 4f
                    drawLine(Color.White, Offset(w * 0.15f, y), Offset(w * 0.85f, y), w * 0.1f, StrokeCap.Round)
                }
                "reload" -> drawArc(Color.White, 30f, 300f, false, style = stroke)
            }
        }
    }
}

private suspend fun saveResume(
    manager: PlayerManager,
    vod: Boolean,
    repository: CatalogRepository,
    target: PlaybackTarget?
) {
    // Returns without saving for live screens, a missing target or a LIVE-kind target.
    if (!vod || target == null || target.kind == PlaybackKind.LIVE) return
    val position = manager.player.currentPosition
    val duration = manager.player.duration
    // Saves only past 10 seconds with a known positive duration and more than 60 seconds left. For
    // example, 41,000 of 100,000 ms leaves 59,000, which is not saved, while 30,000 of 100,000 is
    // saved.
    if (position >= 10_000L && duration > 0 && (duration - position) > 60_000L) {
        repository.saveProgress(target.contentType, target.streamId, position, duration)
    }
}
