package br.com.torrevia.iptv.mobile

import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import br.com.torrevia.iptv.AppContainer
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.ClientState
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.parental.AdultContentPolicy

import kotlinx.coroutines.delay

@Composable
fun MobilePlayer(container: AppContainer, state: ClientState, target: PlaybackTarget, exit: () -> Unit) {
    val manager = container.playerManager
    val repo = container.catalogRepository
    val bufferingState = manager.buffering.collectAsState()
    val failureState = manager.failure.collectAsState()
    val scope = rememberCoroutineScope()
    val isLive = target.type == "live"
    val isStoredVod = listOf("movie", "episode").contains(target.type)
    // Controls reappear whenever the target changes, and the auto-hide timer restarts.
    var controlsVisible by remember(target.key) { mutableStateOf(true) }
    var fill by remember { mutableStateOf(true) }
    val closingState = remember(target.key) { mutableStateOf(false) }
    val playerView = remember { mutableStateOf<PlayerView?>(null) }
    // This is seeded from the player once per target and then only flipped by the play/pause
    // button. Pauses from elsewhere do not update it.
    val playingState = remember(target.key) { mutableStateOf(manager.player.isPlaying) }
    var playing by playingState
    val guideState = remember { mutableStateOf(false) }
    var guideVisible by guideState
    val provisioningVersion = state.provisioning.version
    // The list is reset whenever provisioning changes, and reloaded by the effect below.
    var channels by remember(provisioningVersion) { mutableStateOf(emptyList<CatalogItemEntity>()) }
    val categories by repo.categories("live").collectAsState(initial = emptyList())
    val categoryNames = remember(categories) { categories.associate { it.id to it.name } }
    var epg by remember(target.key) { mutableStateOf(emptyList<EpgNow>()) }
    LaunchedEffect(isLive, categoryNames, provisioningVersion) {
        if (isLive) {
            // A channel whose category id has no name is checked with an empty category name.
            channels = repo.allLiveChannels()
                .filter { item -> !AdultContentPolicy.isAdult(item, categoryNames[item.categoryId].orEmpty()) }
        }
    }
    LaunchedEffect(target.key, isLive) {
        if (!isLive) return@LaunchedEffect
        // If the channel is not found, epg stays empty and the bar shows the "not available" text.
        val currentChannel = repo.findByKey(target.key) ?: return@LaunchedEffect
        while (true) {
            // Mostra o cache e depois consulta a programação, repetindo a cada minuto.
            repo.cachedCurrentEpg(currentChannel)?.let { epg = listOf(it) }
            val guide = repo.scheduleEpg(state.provisioning, currentChannel, 4)
            if (guide.isNotEmpty()) epg = guide
            delay(60_000)
        }
    }
    // The 5-second auto-hide applies only to live. For VOD, controlsVisible follows the PlayerView
    // controller through its visibility listener.
    LaunchedEffect(target.key, controlsVisible, isLive) {
        if (isLive && controlsVisible) {
            delay(5_000)
            controlsVisible = false
        }
    }
    BackHandler {
        handleBack(guideState, isStoredVod, manager, exit, scope, closingState, repo, target, playerView)
    }
    LaunchedEffect(target.key) {
        if (!isStoredVod) return@LaunchedEffect
        // Chama a captura a cada 15 segundos enquanto o player não estiver fechando.
        delay(15_000)
        while (true) {
            if (!closingState.value) capture(isStoredVod, manager, repo, target, playerView, force = false)
            delay(15_000)
        }
    }
    DisposableEffect(target.key) { disposeEffect(manager, isStoredVod, repo, target, playerView, scope, playingState, closingState, this) }
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // The view is kept in playerView so capture can reach it. onRelease clears it, so callers
        // must handle null.
        AndroidView(factory = { ctx ->
            PlayerView(ctx).apply { player = manager.player }
        }, modifier = Modifier.fillMaxSize(), onRelease = { playerView.value = null }, update = { view ->
            playerView.value = view
            view.player = manager.player
            view.useController = !isLive
            view.resizeMode = if (fill) AspectRatioFrameLayout.RESIZE_MODE_FILL else AspectRatioFrameLayout.RESIZE_MODE_FIT
            if (!isLive) view.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility -> controlsVisible = visibility == View.VISIBLE })
        })
        // Toque no vídeo alterna os controles do canal ao vivo.
        if (isLive) Box(Modifier.fillMaxSize().clickable { controlsVisible = !controlsVisible })
        // Buffering or a failure keeps the overlay up even after the live auto-hide has cleared
        // controlsVisible.
        val showControls = controlsVisible || bufferingState.value || failureState.value != null
        if (showControls) {
            Row(Modifier.align(Alignment.TopStart).fillMaxWidth().background(Color.Black.copy(alpha = .65f)).safeDrawingPadding().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                PlayerIcon("back", "Voltar") { closePlayer(isStoredVod, manager, exit, scope, closingState, repo, target, playerView) }
                Column(modifier = Modifier.weight(1f)) {
                    Txt(target.seriesTitle.ifBlank { target.title }, size = 17, bold = true); if (isLive) Txt("\u25cf AO VIVO", size = 11, bold = true, color = red)
                }
                PlayerIcon(if (fill) "fit" else "fill", if (fill) "Ajustar propor\u00e7\u00e3o" else "Preencher sem cortar") { fill = !fill }
            }
            if (isLive) {
                // The divisor is kept at least 1 ms, so a programme with equal start and end
                // cannot divide by zero. For a 10:00–11:00 slot viewed at 10:15, progress is 0.25.
                Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Color.Black.copy(alpha = .78f)).safeDrawingPadding().padding(horizontal = 20.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { val now = System.currentTimeMillis(); val current = epg.firstOrNull { it.startMs <= now && it.endMs > now }; Txt(current?.title ?: "Programa\u00e7\u00e3o n\u00e3o dispon\u00edvel", size = 18, bold = true); if (current != null) { Txt(current.timeLabel, size = 12, color = muted); val elapsed = now - current.startMs; Progress((elapsed.toFloat() / (current.endMs - current.startMs).coerceAtLeast(1L)).coerceIn(0f, 1f)) }; epg.firstOrNull { it.startMs > now }?.let { Txt("A seguir \u2022 ${it.timeLabel} \u2022 ${it.title}", size = 12, color = muted) }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(18.dp), modifier = Modifier.fillMaxWidth()) { PlayerIcon("previous", "Canal anterior") {
                        if (channels.isNotEmpty()) {
                            val index = channels.indexOfFirst { it.key == target.key }
                            // Wraps to the last channel when the current one is first or isn't in
                            // the list (index -1). With 5 channels, index 0 goes to index 4.
                            manager.playLive(channels[if (index <= 0) channels.lastIndex else index - 1].target(state))
                        }
                    }
                    PlayerIcon(if (playing) "pause" else "play", if (playing) "Pausar" else "Reproduzir") { if (playing) manager.player.pause() else manager.player.play(); playing = !playing }
                    PlayerIcon("next", "Pr\u00f3ximo canal") {
                        if (channels.isNotEmpty()) {
                            val index = channels.indexOfFirst { it.key == target.key }
                            // Wraps forward. An index of -1 (current channel missing) gives 0, and
                            // index 4 of 5 also gives 0.
                            manager.playLive(channels[(index + 1) % channels.size].target(state))
                        }
                    }; Spacer(Modifier.weight(1f)); PlayerIcon("grid", "Grade de canais") { guideVisible = true } } }
            } }
        if (bufferingState.value) {
            Row(Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = .75f)).padding(20.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) { Spinner(); Txt("Carregando...", size = 18, bold = true) } }
        if (failureState.value != null) { Column(Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = .88f)).padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) { Txt(failureState.value ?: "N\u00e3o foi poss\u00edvel abrir o conte\u00fado", size = 17, bold = true); Action("Tentar novamente", onClick = { manager.retry() }) } }
    }
    // The guide only opens for live. Picking a channel closes it.
    if (guideVisible && isLive) LiveGuide(channels, categoryNames, target.key, { repo.cachedCurrentEpg(it) }, {
        guideVisible = false
    }, { selected -> manager.playLive(selected.target(state)); guideVisible = false })
}
