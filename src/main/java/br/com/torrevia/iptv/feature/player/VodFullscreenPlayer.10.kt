package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.network.SeekPreviewManifestDto
import coil.Coil
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlin.math.abs

// Seek preview frame: shows the nearest ready distributed frame when one exists,
// otherwise a tile cut out of a sprite sheet.
@Composable
private fun ServerSeekPreviewFrame(
    manifest: SeekPreviewManifestDto,
    positionMs: Long,
    previewWidth: Dp,
    previewHeight: Dp
) {
    val context = LocalContext.current
    // This floor keeps the division from hitting zero or a negative interval.
    val previewIntervalMs = manifest.intervalMs.coerceAtLeast(1_000L)
    if (manifest.distributedFrameBaseUrl.isNotBlank() && manifest.distributedReadyFrames.isNotEmpty()) {
        val requestedFrameIndex = (positionMs.coerceAtLeast(0L) / previewIntervalMs).toInt()
        val frameIndex = remember(requestedFrameIndex, manifest.distributedReadyFrames) {
            // This picks the nearest ready frame. On a tie, the first one in list order wins.
            manifest.distributedReadyFrames.minByOrNull { abs(it - requestedFrameIndex) }
        }
        if (frameIndex != null) {
            // For frame 42 this builds "frame_000042.jpg?rev=…". The revision is part of the cache
            // keys, so a new revision is loaded fresh.
            val imageUrl = manifest.distributedFrameBaseUrl.trimEnd('/') +
                "/frame_" + frameIndex.toString().padStart(6, '0') + ".jpg" +
                "?rev=" + manifest.revision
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
            return
        }
    }

    val spriteUrls = manifest.spriteUrls
    if (spriteUrls.isEmpty()) return

    val columns = manifest.columns.coerceAtLeast(1)
    val rows = manifest.rows.coerceAtLeast(1)
    val framesPerSprite = columns * rows
    val availableFrames = (spriteUrls.size * framesPerSprite).coerceAtLeast(1)
    // A non-positive total falls back to what the sheets can hold, and a larger total is capped to
    // it.
    val totalFrames = manifest.totalFrames.takeIf { it > 0 }?.coerceAtMost(availableFrames)
        ?: availableFrames
    // Worked example: with a 2000 ms interval and a position of 61000 ms, this gives frame 30.
    // With 5 columns and 4 rows there are 20 frames per sheet, so that is sheet 1, local tile 10,
    // column 0, row 2.
    val frameIndex = (positionMs.coerceAtLeast(0L) / previewIntervalMs)
        .toInt()
        .coerceIn(0, totalFrames - 1)
    val spriteIndex = (frameIndex / framesPerSprite).coerceIn(0, spriteUrls.lastIndex)
    val localIndex = frameIndex % framesPerSprite
    val column = localIndex % columns
    val row = localIndex / columns
    val spriteUrl = spriteUrls[spriteIndex]

    // Preload the neighbouring sprite sheets (two on each side).
    LaunchedEffect(spriteIndex, manifest.spriteUrls) {
        val start = (spriteIndex - 2).coerceAtLeast(0)
        val end = (spriteIndex + 2).coerceAtMost(manifest.spriteUrls.lastIndex)
        for (index in start..end) {
            Coil.imageLoader(context).enqueue(
                ImageRequest.Builder(context)
                    .data(manifest.spriteUrls[index])
                    .crossfade(false)
                    .build()
            )
        }
    }

    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(8.dp))
    ) {
        val imageRequest = ImageRequest.Builder(context)
            .data(spriteUrl)
            .crossfade(false)
            .memoryCacheKey(spriteUrl)
            .diskCacheKey(spriteUrl)
            .build()
        // The image is laid out at the full sheet size, with unbounded wrapping so it may exceed
        // the box. The negative offset moves the wanted tile to the top-left, and the box's clip
        // hides the other tiles.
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
