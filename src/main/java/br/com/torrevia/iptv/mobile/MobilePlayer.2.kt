package br.com.torrevia.iptv.mobile

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.ClientState
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.feature.player.DistributedPreviewCapture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.abs

private suspend fun capture(
    vod: Boolean,
    manager: PlayerManager,
    repo: CatalogRepository,
    target: PlaybackTarget,
    view: MutableState<PlayerView?>,
    stopping: Boolean = false,
) {
    if (!vod || manager.player.playbackState != Player.STATE_READY) {
        return
    }
    val surface = view.value ?: return
    // The position is read before grabbing, so the upload pairs the frame with where playback
    // stood.
    val position = manager.player.currentPosition
    val capturedAt = System.currentTimeMillis()
    // A capture slower than 900 ms, or yielding null, uploads nothing.
    val jpeg =
        withTimeoutOrNull(900L) { DistributedPreviewCapture.captureJpeg(surface, 640, 360, 65) }
            ?: return
    // Unless stopping, drop the frame if playback moved too far while it was being grabbed.
    if (!stopping && abs(manager.player.currentPosition - position) > 1_500L) {
        return
    }
    repo.uploadResumeFrame(target, position, capturedAt, jpeg)
}

private fun close(
    vod: Boolean,
    manager: PlayerManager,
    exit: () -> Unit,
    scope: CoroutineScope,
    closing: MutableState<Boolean>,
    repo: CatalogRepository,
    target: PlaybackTarget,
    view: MutableState<PlayerView?>,
) {
    // Repeated close requests are ignored, so exit is called once.
    if (closing.value) {
        return
    }
    closing.value = true
    if (vod && manager.player.playbackState == Player.STATE_READY) {
        // Pausing keeps the frame and the recorded position in step while the capture runs.
        manager.player.pause()
        scope.launch {
            try {
                capture(vod, manager, repo, target, view)
            } finally {
                // Exit runs even if the capture throws or the coroutine is cancelled, so the
                // screen never stays stuck after a close.
                exit()
            }
        }
    } else {
        exit()
    }
}

private fun change(
    target: PlaybackTarget,
    channels: MutableState<List<CatalogItemEntity>>,
    manager: PlayerManager,
    state: ClientState,
    direction: Int,
) {
    // With no channel in the same category, neighbors come from the whole list.
    val peers = channels.value
        .filter { it.categoryId == target.categoryId }
        .ifEmpty { channels.value }
    val entity = MobileLivePolicy.neighbor(peers, target.key, direction)
    if (entity != null) {
        manager.playLive(entity.target(state))
    }
}

private fun onBackPressed(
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
    // A back press dismisses an open guide before closing the player.
    when {
        guide.value -> guide.value = false
        else -> close(vod, manager, exit, scope, closing, repo, target, view)
    }
}
