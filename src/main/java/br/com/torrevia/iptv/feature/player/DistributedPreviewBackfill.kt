/*
 * Captures preview frames from a video URL on the IO dispatcher. A MediaMetadataRetriever is
 * opened on the first call and reused afterward. Each frame is taken at the sync frame closest to
 * the requested time, scaled to the target size and JPEG-compressed into bytes. Any failure
 * releases the retriever and disables the instance, so later captures return null at once.
 */
package br.com.torrevia.iptv.feature.player

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import android.util.Log

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Extracts scaled JPEG preview frames from a VOD source in the background,
 * using a lazily opened [MediaMetadataRetriever].
 */
class DistributedPreviewBackfill(
    private val url: String,
) : AutoCloseable {
    /**
     * Opened on the first capture and reused by later ones; close releases and clears it.
     */
    private var retriever: MediaMetadataRetriever? = null

    // Set after the first extraction failure; further captures return null.
    private var disabled = false

    suspend fun capture(
        timestampMs: Long,
        width: Int = 320,
        height: Int = 180,
        quality: Int = 50,
    ): ByteArray? = withContext(Dispatchers.IO) {
        // A prior failure, a blank URL or a negative timestamp yields null without opening a
        // retriever.
        if (disabled || url.isBlank() || timestampMs < 0L) return@withContext null
        runCatching {
            // The retriever is stored only after setDataSource succeeds, so a source that fails to
            // open is never kept.
            val activeRetriever = retriever ?: MediaMetadataRetriever().apply {
                setDataSource(url, mapOf("User-Agent" to "TorreVia TV", "Accept" to "*/*"))
                retriever = this
            }
            // The retriever takes microseconds, so 1500 ms becomes 1,500,000 µs.
            val timeUs = timestampMs * 1_000L
            // Scaled extraction needs API 27 or later; if it returns null, the full-size frame is
            // tried.
            val originalBitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                activeRetriever.getScaledFrameAtTime(
                    timeUs,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    width,
                    height,
                ) ?: activeRetriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            } else {
                activeRetriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            } ?: return@withContext null
            // Scaling does not keep the aspect ratio, so a 1920x1080 frame is stretched or
            // squeezed straight to 320x180.
            val bitmap = if (originalBitmap.width == width && originalBitmap.height == height) {
                originalBitmap
            } else {
                Bitmap.createScaledBitmap(originalBitmap, width, height, true)
            }
            // The requested quality is clamped, so 90 becomes 70 and 10 becomes 35.
            val bytes = ByteArrayOutputStream(32 * 1024).use { output ->
                val compressed = bitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    quality.coerceIn(35, 70),
                    output,
                )
                // Both bitmaps can be recycled here because the JPEG data is already in the
                // stream.
                if (bitmap !== originalBitmap) bitmap.recycle()
                originalBitmap.recycle()
                if (compressed) output.toByteArray() else null
            }
            // An empty result or one over 300,000 bytes is treated as no preview.
            bytes?.takeIf { it.isNotEmpty() && it.size <= 300_000 }
        }.getOrElse { error ->
            Log.w("PreviewBackfill", "Background frame extraction unavailable: ${error.javaClass.simpleName}")
            close()
            disabled = true
            null
        }
    }

    override fun close() {
        runCatching { retriever?.release() }
        retriever = null
    }
}
