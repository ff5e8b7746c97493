/*
 * Renders a full-screen Compose player over the shared media3 player from the app container. Live
 * channels get a custom overlay with program info, zapping and a channel grid. Movies and episodes
 * get periodic JPEG frame captures, uploaded through the catalog repository as resume frames.
 * MobilePlayer owns the Compose state and passes the same MutableState holders to closePlayer,
 * handleBack, capture and disposeEffect, so they share the closing flag and the PlayerView
 * reference. Once the closing flag is set for a target, periodic and pause captures stop, and
 * closePlayer ignores later calls.
 */
package br.com.torrevia.iptv.mobile

import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import br.com.torrevia.iptv.AppContainer
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.ClientState
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.feature.player.DistributedPreviewCapture
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun MobilePlayer(container: AppContainer, state: ClientState, target: PlaybackTarget, exit: () -> Unit) {
    val manager = container.playerManager
    val repo = container.catalogRepository
    val bufferingState = manager.buffering.collectAsState()
    val failureState = manager.failure.collectAsState()
    val scope = rememberCoroutineScope()
    val isLive = target.type == "live"
    // Only these two types count as stored VOD. Only they get periodic, pause, stop and close
    // captures.
    val isStoredVod = listOf("movie", "episode").contains(target.type)
    // Keyed to target.key, so every new channel or title starts with the overlay shown.
    var controlsVisible by remember(target.key) { mutableStateOf(true) }
    // Not keyed, so the fill or fit choice survives channel changes inside this composition.
    var fill by remember { mutableStateOf(true) }
    // Keyed to the target, so a new target starts with the flag cleared. Every capture path checks
    // this flag before running.
    val closingState = remember(target.key) { mutableStateOf(false) }
    // Set in the AndroidView update block and cleared in onRelease. While it is null, capture
    // returns without grabbing a frame.
    val playerView = remember { mutableStateOf<PlayerView?>(null) }
    // Starts from the player's playWhenReady. After that, only the play/pause button flips it. The
    // pause listener in disposeEffect also reads it.
    val playingState = remember(target.key) { mutableStateOf(manager.player.playWhenReady) }
    var playing by playingState
    val guideState = remember { mutableStateOf(false) }
    var guideVisible by guideState
    val provisioningVersion = state.provisioning.version
    // Keyed to the provisioning version, so a new provisioning starts from an empty list until the
    // effect below refills it.
    val channelsState = remember(provisioningVersion) { mutableStateOf(emptyList<CatalogItemEntity>()) }
    var channels by channelsState
    val categories by repo.categories("live").collectAsState(initial = emptyList())
    // Maps category id to name. The adult-content check and the guide's category chips both use
    // it.
    val categoryNames = remember(categories) { categories.associate { it.id to it.name } }
    var epg by remember(target.key) { mutableStateOf(emptyList<EpgNow>()) }
    // Reruns when categories or provisioning change. Channels whose category name marks them as
    // adult are removed. For non-live targets the list stays empty.
    LaunchedEffect(isLive, categoryNames, provisioningVersion) {
        if (isLive) {
            channels = repo.allLiveChannels()
                .filter { item -> !AdultContentPolicy.isAdult(item, categoryNames[item.categoryId].orEmpty()) }
        }
    }
    // Loops until a new target or leaving composition cancels the effect. The cached entry fills
    // the overlay while scheduleEpg runs. An empty schedule keeps the previous value instead of
    // clearing it.
    LaunchedEffect(target.key, isLive) {
        if (!isLive) return@LaunchedEffect
        // If the key is not in the catalog, no EPG is loaded and the overlay shows the unavailable
        // text.
        val currentChannel = repo.findByKey(target.key) ?: return@LaunchedEffect
        while (true) {
            // Mostra o cache e depois consulta a programação, repetindo a cada minuto.
            repo.cachedCurrentEpg(currentChannel)?.let { epg = listOf(it) }
            val guide = repo.scheduleEpg(state.provisioning, currentChannel, 4)
            if (guide.isNotEmpty()) epg = guide
            delay(60_000)
        }
    }
    // Auto-hide applies to live only. Because controlsVisible is a key, each tap that shows the
    // controls starts a fresh 5 s timer. For VOD, visibility follows the PlayerView controller
    // listener instead.
    LaunchedEffect(target.key, controlsVisible, isLive) {
        if (isLive && controlsVisible) {
            delay(5_000)
            controlsVisible = false
        }
    }
    // When the grid is open, back only hides the grid and playback continues. Otherwise it goes
    // through the same closePlayer path as the back icon.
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
    // Registered once per target key. The stop hook and listener installed here are handed to
    // MobilePlayerDisposable for cleanup.
    DisposableEffect(target.key) { disposeEffect(manager, isStoredVod, repo, target, playerView, scope, playingState, closingState, this) }
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // The factory binds the player once. Update reruns on recomposition, for example when fill
        // changes, and reapplies the resize mode and player. Live hides the built-in controller in
        // favour of the custom overlay.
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
        // Buffering or a failure message keeps the overlay on screen, even after the live
        // auto-hide has set controlsVisible to false.
        val showControls = controlsVisible || bufferingState.value || failureState.value != null
        if (showControls) {
            Row(Modifier.align(Alignment.TopStart).fillMaxWidth().background(Color.Black.copy(alpha = .65f)).safeDrawingPadding().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                PlayerIcon("back", "Voltar") { closePlayer(isStoredVod, manager, exit, scope, closingState, repo, target, playerView) }
                Column(modifier = Modifier.weight(1f)) {
                    // The series title is shown when it is non-blank, otherwise the item's own
                    // title.
                    Txt(target.seriesTitle.ifBlank { target.title }, size = 17, bold = true); if (isLive) Txt("\u25cf AO VIVO", size = 11, bold = true, color = red)
                }
                // The icon and label show the mode that a tap switches to, not the current one.
                PlayerIcon(if (fill) "fit" else "fill", if (fill) "Ajustar propor\u00e7\u00e3o" else "Preencher sem cortar") { fill = !fill }
            }
            if (isLive) {
                // Current is the entry whose window contains now; next is the first entry starting
                // after now, in list order. Example: 10:00–11:00 at 10:15 gives 15/60 = 0.25.
                // coerceAtLeast(1) keeps a zero-length entry from dividing by zero.
                Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Color.Black.copy(alpha = .78f)).safeDrawingPadding().padding(horizontal = 20.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { val now = System.currentTimeMillis(); val current = epg.firstOrNull { it.startMs <= now && it.endMs > now }; Txt(current?.title ?: "Programa\u00e7\u00e3o n\u00e3o dispon\u00edvel", size = 18, bold = true); if (current != null) { Txt(current.timeLabel, size = 12, color = muted); val elapsed = now - current.startMs; Progress((elapsed.toFloat() / (current.endMs - current.startMs).coerceAtLeast(1L)).coerceIn(0f, 1f)) }; epg.firstOrNull { it.startMs > now }?.let { Txt("A seguir \u2022 ${it.timeLabel} \u2022 ${it.title}", size = 12, color = muted) }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(18.dp), modifier = Modifier.fillMaxWidth()) { PlayerIcon("previous", "Canal anterior") {
                        // Zapping stays within the channel's category (see change).
                        change(target, channelsState, manager, state, -1)
                    }
                    // The local flag is flipped together with the player call, and it chooses the
                    // icon shown.
                    PlayerIcon(if (playing) "pause" else "play", if (playing) "Pausar" else "Reproduzir") { if (playing) manager.player.pause() else manager.player.play(); playing = !playing }
                    PlayerIcon("next", "Pr\u00f3ximo canal") { change(target, channelsState, manager, state, 1) }; Spacer(Modifier.weight(1f)); PlayerIcon("grid", "Grade de canais") { guideVisible = true } } }
            } }
        if (bufferingState.value) {
            Row(Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = .75f)).padding(20.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) { Spinner(); Txt("Carregando...", size = 18, bold = true) } }
        if (failureState.value != null) { Column(Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = .88f)).padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) { Txt(failureState.value ?: "N\u00e3o foi poss\u00edvel abrir o conte\u00fado", size = 17, bold = true); Action("Tentar novamente", onClick = { manager.retry() }) } }
    }
    // The grid shows the adult-filtered channel list. Choosing a channel plays it and closes the
    // grid. The EPG lookup passed in only reads the cache.
    if (guideVisible && isLive) LiveGuide(channels, categoryNames, target.key, { repo.cachedCurrentEpg(it) }, {
        guideVisible = false
    }, { selected -> manager.playLive(selected.target(state)); guideVisible = false })
}

/**
 * Grabs a JPEG of the current PlayerView and uploads it with the playback position, but only for
 * stored VOD in STATE_READY with a view attached. The position and wall-clock time are read before
 * the grab, so the upload describes the moment capture started. If the grab takes longer than 900
 * ms, withTimeoutOrNull returns null and nothing is uploaded.
 */
private suspend fun capture(
    vod: Boolean,
    manager: PlayerManager,
    repo: CatalogRepository,
    target: PlaybackTarget,
    view: MutableState<PlayerView?>,
    force: Boolean = false,
) {
    if (!vod || manager.player.playbackState != Player.STATE_READY) {
        return
    }
    val surface = view.value ?: return
    val position = manager.player.currentPosition
    val capturedAt = System.currentTimeMillis()
    val jpeg =
        withTimeoutOrNull(900L) { DistributedPreviewCapture.captureJpeg(surface, 640, 360, 65) }
            ?: return
    // Unless stopping, drop the frame if playback moved too far while it was being grabbed.
    if (!force && abs(manager.player.currentPosition - position) > 1_500L) {
        return
    }
    repo.uploadResumeFrame(target, position, capturedAt, jpeg)
}

/**
 * Sets the closing flag first, so repeated taps or back presses do nothing. A ready stored VOD is
 * paused before the final capture, keeping the frame and position in step. exit() runs in finally,
 * so the screen still closes if the capture throws or is cancelled. Any other state exits at once.
 */
private fun closePlayer(
    vod: Boolean,
    manager: PlayerManager,
    exit: () -> Unit,
    scope: CoroutineScope,
    closing: MutableState<Boolean>,
    repo: CatalogRepository,
    target: PlaybackTarget,
    view: MutableState<PlayerView?>,
) {
    if (closing.value) {
        return
    }
    closing.value = true
    if (vod && manager.player.playbackState == Player.STATE_READY) {
        manager.player.pause()
        scope.launch {
            try {
                capture(vod, manager, repo, target, view)
            } finally {
                exit()
            }
        }
    } else {
        exit()
    }
}

/**
 * Moves one channel in direction (-1 or 1) among channels sharing the current target's category.
 * If none share it, for example when the category is empty, the whole filtered list is used. A
 * null neighbor leaves playback unchanged.
 */
private fun change(
    target: PlaybackTarget,
    channels: MutableState<List<CatalogItemEntity>>,
    manager: PlayerManager,
    state: ClientState,
    direction: Int,
) {
    val peers = channels.value
        .filter { it.categoryId == target.categoryId }
        .ifEmpty { channels.value }
    val neighbor = MobileLivePolicy.neighbor(peers, target.key, direction)
    if (neighbor != null) {
        manager.playLive(neighbor.target(state))
    }
}

/**
 * Back is consumed either by hiding the grid or by closing the player, never both.
 */
private fun handleBack(
    guide: MutableState<Boolean>,
    vod: Boolean,
    manager: PlayerManager,
    exit: () -> Unit,
    scope: CoroutineScope,
    closing: MutableState<Boolean>,
    repo: CatalogRepository,
    target: PlaybackTarget,
    view: MutableState<PlayerView?>,
) {
    when {
        guide.value -> guide.value = false
        else -> closePlayer(vod, manager, exit, scope, closing, repo, target, view)
    }
}

/**
 * Installs a stop hook in the MobilePlaybackCapture slot and a pause listener on the shared
 * player. Both check the closing flag, so neither captures once a close has started. The returned
 * MobilePlayerDisposable receives the same listener and hook instances that were installed.
 */
private fun disposeEffect(
    manager: PlayerManager,
    vod: Boolean,
    repo: CatalogRepository,
    target: PlaybackTarget,
    view: MutableState<PlayerView?>,
    scope: CoroutineScope,
    playing: MutableState<Boolean>,
    closing: MutableState<Boolean>,
    effect: DisposableEffectScope,
): DisposableEffectResult {
    // MainActivity.onStop runs this hook while the player is still active, so the last frame of a
    // stored VOD is kept as the resume frame.
    val beforeStop: () -> Unit = {
        if (vod && !closing.value) MobilePlaybackCapture.captureBeforeStop { capture(vod, manager, repo, target, view, force = true) }
    }
    // A single slot, so the most recently composed target replaces the previous hook.
    MobilePlaybackCapture.beforeStop = beforeStop
    val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // A pause that is not a close keeps the frame where playback stopped.
            if (!isPlaying && vod && !closing.value && playing.value) scope.launch { capture(vod, manager, repo, target, view) }
        }
    }
    // Added once per target key, and the same object is handed to the disposable below.
    manager.player.addListener(listener)
    return with(effect) { MobilePlayerDisposable(manager, listener, beforeStop) }
}

/**
 * Draws a 44 dp square button whose label becomes the accessibility content description. Icon
 * names not matched in drawPlayerIcon fall through to the fit/fill corner drawing.
 */
@Composable
fun PlayerIcon(icon: String, label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier.size(44.dp).clip(RoundedCornerShape(9.dp))
            .background(Color.Black.copy(alpha = 0.55f))
            .controlSemantics(label)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Every shape uses fractions of the canvas size, so icons scale with it.
        Canvas(Modifier.size(23.dp)) { drawPlayerIcon(icon) }
    }
}

private fun Modifier.controlSemantics(label: String) = semantics { contentDescription = label }
/**
 * Stroke width is 2 dp converted to pixels. Each case passes fractional coordinates that line()
 * scales by width and height.
 */
private fun DrawScope.drawPlayerIcon(icon: String) {
    val w = size.width
    val h = size.height
    val c = Color.White
    val stroke = 2.dp.toPx()
    when (icon) {
        "previous" -> {
            // A chevron pointing left plus a vertical bar at the left edge. "next" mirrors it.
            line(c, w, h, stroke, .8f, .15f, .35f, .5f)
            line(c, w, h, stroke, .35f, .5f, .8f, .85f)
            line(c, w, h, stroke, .15f, .15f, .15f, .85f)
        }
        "back" -> {
            line(c, w, h, stroke, .7f, .15f, .3f, .5f)
            line(c, w, h, stroke, .3f, .5f, .7f, .85f)
        }
        "play" -> {
            val p = Path().apply { moveTo(w * .2f, h * .1f); lineTo(w * .9f, h * .5f); lineTo(w * .2f, h * .9f); close() }
            drawPath(p, c)
        }
        "pause" -> { line(c, w, h, stroke, .3f, .1f, .3f, .9f); line(c, w, h, stroke, .7f, .1f, .7f, .9f) }
        "next" -> {
            line(c, w, h, stroke, .2f, .15f, .65f, .5f); line(c, w, h, stroke, .65f, .5f, .2f, .85f); line(c, w, h, stroke, .85f, .15f, .85f, .85f)
        }
        "close" -> { line(c, w, h, stroke, .2f, .2f, .8f, .8f); line(c, w, h, stroke, .8f, .2f, .2f, .8f) }
        "grid" -> {
            // Four outlined squares with sides of 0.38, at offsets 0 and 0.55. That leaves a 0.17
            // gap, and the last square ends at 0.93.
            for (x in 0..1) for (y in 0..1) drawRect(c, Offset(x * w * .55f, y * h * .55f), Size(w * .38f, h * .38f), style = Stroke(stroke))
        }
        else -> {
            // Each corner draws two 0.25-long strokes from the inset point. For "fit", the
            // top-left corner runs from (.25,.25) to (.5,.25) and (.25,.5). Any other name uses
            // 0.05 and sits near the edges.
            val inset = if (icon == "fit") .25f else .05f
            fun corner(sx: Int, sy: Int) { val x = if (sx == 0) inset else 1f - inset; val y = if (sy == 0) inset else 1f - inset; val dx = if (sx == 0) inset + .25f else 1f - inset - .25f; val dy = if (sy == 0) inset + .25f else 1f - inset - .25f; line(c, w, h, stroke, x, y, dx, y); line(c, w, h, stroke, x, y, x, dy) }
            listOf(0 to 0, 1 to 0, 0 to 1, 1 to 1).forEach { (x, y) -> corner(x, y) }
        }
    }
}
private fun DrawScope.line(c: Color, w: Float, h: Float, stroke: Float, x: Float, y: Float, x2: Float, y2: Float) = drawLine(c, Offset(x * w, y * h), Offset(x2 * w, y2 * h), stroke)
/**
 * The filter state lives inside the dialog's composition, so search and category reset each time
 * the grid opens. The search is a case-insensitive substring match on the title. A blank category
 * matches every channel.
 */
@Composable private fun LiveGuide(channels: List<CatalogItemEntity>, categories: Map<String, String>, current: String, epg: (CatalogItemEntity) -> EpgNow?, close: () -> Unit, select: (CatalogItemEntity) -> Unit) {
    val query = remember { mutableStateOf("") }
    val category = remember { mutableStateOf("") }
    val rows = remember(channels, query.value, category.value) { channels.filter { (category.value.isBlank() || it.categoryId == category.value) && (query.value.isBlank() || it.title.contains(query.value, true)) } }
    // Platform default width is off, so the panel's own width rules apply. Dismissing the dialog
    // calls close.
    Dialog(close, DialogProperties(usePlatformDefaultWidth = false)) {
        LiveGuideContent(categories, rows, current, select, epg, close, query, category)
    }
}

// This excerpt of the live-guide screen builds the body of the guide: a side panel
// holding the title row, the search field, the category strip and the channel list.
@Composable
@Suppress("FunctionName")
internal fun LiveGuideContent(
    categories: Map<String, String>,
    rows: List<CatalogItemEntity>,
    current: String,
    select: (CatalogItemEntity) -> Unit,
    epg: (CatalogItemEntity) -> EpgNow?,
    close: () -> Unit,
    queryState: MutableState<String>,
    categoryState: MutableState<String>,
) {
    // The panel is pinned to the end edge and capped at 440 dp, so on wide screens the video stays
    // visible beside it.
    Box(Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.CenterEnd) {
        Column(
            Modifier.widthIn(max = 440.dp).fillMaxWidth().fillMaxHeight().clip(RoundedCornerShape(14.dp)).background(base).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) { Txt("Grade de canais", 20, true, modifier = Modifier.weight(1f)); PlayerIcon("close", "Fechar grade", close) }
            Input("Buscar canal", queryState.value, { queryState.value = it })
            // The content lambdas are remembered by their inputs, so each lazy list is rebuilt
            // only when those inputs change.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), content = remember<LazyListScope.() -> Unit>(categories) { { categoryRow(categories, categoryState) } })
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp), content = remember<LazyListScope.() -> Unit>(rows, current, select, epg) { { catalogList(rows,
                current,
                select,
                epg) } }
            )
        }
    }
}

// Helpers used by the live guide: the search text handler, the category row and the channel list.

// Stores the typed search text in the query state.
private fun queryChipsUpdate(queryState: MutableState<String>): (String) -> Unit = { queryState.value = it }

// "Todos" clears the category filter; an empty category means no filter.
private fun LazyListScope.categoryRow(categories: Map<String, String>, categoryState: MutableState<String>) {
    item { Action("Todos", selected = categoryState.value.isBlank(), onClick = remember { { categoryState.value = "" } }) }
    val entries = categories.entries.toList()
    // Chips are keyed by category id, and the selected one matches the filter state.
    items(entries, key = { it.key }) { (id, name) ->
        Action(name, selected = categoryState.value == id) { categoryState.value = id }
    }
}

private fun LazyListScope.catalogList(rows: List<CatalogItemEntity>, current: String, select: (CatalogItemEntity) -> Unit, epg: (CatalogItemEntity) -> EpgNow?) {
    // Rows are keyed by item key. The row for the playing channel is marked selected, and a long
    // press calls the EPG lookup.
    items(rows, key = { it.key }) { item -> CatalogRow(item, selected = current == item.key, onClick = { select(item) }, onLongClick = { epg(item) }) }
    // Shown when the channel list is empty or the filters match nothing.
    if (rows.isEmpty()) item { EmptyState() }
}
