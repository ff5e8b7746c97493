/*
 * Downloads a portal asset URL into a temporary ".part" file in the asset directory, then moves it
 * onto the URL's target file and records it in readyModels. Size is capped at MAX_ASSET_BYTES.
 * Cancellation is checked before starting and before each buffer read. The temporary file is
 * deleted when an exception escapes.
 */
package br.com.torrevia.iptv.core.assets

import android.content.Context
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.Request

private const val MAX_ASSET_BYTES = 25L * 1024 * 1024 // 25 MB
internal suspend fun PortalAssetStore.downloadPortalAsset(context: Context, url: String): File? {
    currentCoroutineContext().ensureActive()
    val dir = assetDir(context)
    if (!dir.exists()) dir.mkdirs()
    val target = fileFor(context, url)
    // The body is written to this sibling file first, so the target is only replaced after the
    // whole stream has been read within the limit.
    val temporary = File(dir, "${target.name}.part")
    return try {
        temporary.delete()
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "image/avif,image/webp,image/png,image/jpeg,*/*")
            .build()
        val call = http.newCall(request)
        call.awaitResponseCancellable().use { response ->
            if (!response.isSuccessful) return null
            val body = response.body ?: return null
            // OkHttp reports -1 when the length is unknown, which passes this check and leaves the
            // running total below as the only limit.
            if (body.contentLength() > MAX_ASSET_BYTES) return null
            var total = 0L
            body.byteStream().use { input ->
                BufferedOutputStream(FileOutputStream(temporary), 8192).use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The limit is 26,214,400 bytes. The exception is caught by the Throwable
                        // handler, which deletes the partial file and returns null.
                        if (total > MAX_ASSET_BYTES) throw IOException("Portal asset exceeds size limit")
                        output.write(buffer, 0, read)
                    }
                }
            }
            if (total <= 0L) return null
            // The existing target is removed first so the rename does not run into an existing
            // file.
            target.delete()
            // Fall back to copying when the rename fails
            if (!temporary.renameTo(target)) {
                temporary.copyTo(target, overwrite = true)
                temporary.delete()
            }
            // The timestamp is refreshed because the retention policy receives lastModified when
            // deciding deletions.
            target.setLastModified(System.currentTimeMillis())
            readyModels[url] = target
            target
        }
    } catch (cancelled: CancellationException) {
        temporary.delete()
        throw cancelled
    } catch (_: Throwable) {
        temporary.delete()
        null
    }
}
