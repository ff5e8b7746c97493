/*
 * Grabs the current video frame from a Media3 PlayerView and encodes it as a small JPEG byte
 * array. captureJpeg clamps the requested size, asks captureBitmap for a frame on the main thread,
 * then compresses on the default dispatcher and recycles the bitmap. captureBitmap reads a
 * TextureView directly or uses PixelCopy for a SurfaceView. It returns null for other view types,
 * tiny surfaces or failed copies, so callers must handle a null result.
 */
package br.com.torrevia.iptv.feature.player

import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.TextureView
import androidx.media3.ui.PlayerView
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DistributedPreviewCapture {
    suspend fun captureJpeg(
        playerView: PlayerView,
        width: Int = 320,
        height: Int = 180,
        quality: Int = 55
    ): ByteArray? {
        // Sizes below 16 are raised to 16, so a width of 8 becomes 16; there is no upper bound.
        val safeWidth = width.coerceAtLeast(16)
        val safeHeight = height.coerceAtLeast(16)
        val bitmap = captureBitmap(playerView, safeWidth, safeHeight) ?: return null

        return withContext(Dispatchers.Default) {
            var bytes: ByteArray? = null
            try {
                val output = ByteArrayOutputStream(32 * 1024)
                // Quality is clamped to 35..75, so the default of 55 passes unchanged and a
                // request of 90 becomes 75.
                val ok = bitmap.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(35, 75), output)
                // The bitmap is recycled before the result is checked, so it is released whether
                // or not compression succeeded.
                bitmap.recycle()
                if (ok) bytes = output.toByteArray()
            } catch (e: Throwable) {
                // Release the bitmap even when compression fails
                runCatching { bitmap.recycle() }
            }
            bytes
        }
    }

    private suspend fun captureBitmap(playerView: PlayerView, targetWidth: Int, targetHeight: Int): Bitmap? {
        // View and surface access happens on the main thread; immediate skips a redispatch when
        // the caller is already there.
        return withContext(Dispatchers.Main.immediate) {
            val videoSurface = playerView.videoSurfaceView ?: return@withContext null
            // A surface of 16 px or less in either dimension yields null instead of a capture.
            if (videoSurface.width <= 16 || videoSurface.height <= 16) return@withContext null

            when (videoSurface) {
                is TextureView -> runCatching {
                    videoSurface.getBitmap(targetWidth, targetHeight)
                }.getOrNull()

                is SurfaceView -> {
                    // PixelCopy requires API 24, so older devices get null here.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return@withContext null
                    val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
                    suspendCancellableCoroutine<Bitmap?> { continuation ->
                        try {
                            // The callback runs on the main looper and recycles the destination on
                            // failure, so only a successful copy hands the bitmap to the caller.
                            PixelCopy.request(
                                videoSurface,
                                bitmap,
                                { result ->
                                    if (result == PixelCopy.SUCCESS) {
                                        continuation.resume(bitmap)
                                    } else {
                                        bitmap.recycle()
                                        continuation.resume(null)
                                    }
                                },
                                Handler(Looper.getMainLooper())
                            )
                        } catch (e: IllegalArgumentException) {
                            // The surface is not valid for copying
                            bitmap.recycle()
                            continuation.resume(null)
                        }
                    }
                }

                else -> null
            }
        }
    }
}
