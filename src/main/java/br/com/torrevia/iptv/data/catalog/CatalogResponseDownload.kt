/*
 * Streams an HTTP response body into a new temporary file in the given directory and returns that
 * file from a suspending call, bridging OkHttp's asynchronous callback into a cancellable
 * coroutine. Every failure surfaces as one of the catalog IOException types for storage,
 * connection, server status, format or size. The temporary file is deleted unless it is handed to
 * the caller, who then owns it.
 */
package br.com.torrevia.iptv.data.catalog

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class CatalogResponseDownload(
  private val http: OkHttpClient,
  private val directory: File,
  private val maxBytes: Long = 128L * 1024L * 1024L
) {
  suspend fun download(request: Request): File {
    val temporary = try {
      // The directory is created if it is missing, and a failure here or in createTempFile becomes
      // a CatalogStorageFailure before any request is sent.
      directory.apply { if (!isDirectory && !mkdirs()) throw IOException("Cache indisponível") }
      File.createTempFile("catalog-", ".json", directory)
    } catch (error: IOException) {
      throw CatalogStorageFailure(error)
    }
    return suspendCancellableCoroutine { continuation ->
      val call = http.newCall(request)
      // Cancelling the coroutine cancels the OkHttp call, which then ends in onFailure or makes a
      // pending read throw.
      continuation.invokeOnCancellation { call.cancel() }
      call.enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
          temporary.delete()
          // The isActive check avoids resuming a continuation that has already been cancelled.
          if (continuation.isActive) continuation.resumeWithException(CatalogConnectionFailure(e))
        }

        override fun onResponse(call: Call, response: Response) {
          var handedOff = false
          try {
            response.use {
              if (!it.isSuccessful) throw CatalogServerFailure(it.code)
              val source = it.body ?: throw CatalogFormatFailure()
              // contentLength is -1 when the length is unknown, so this only rejects a declared
              // oversize; the running count below covers undeclared lengths.
              if (source.contentLength() > maxBytes) throw CatalogResponseTooLarge()
              val output = try { FileOutputStream(temporary) } catch (error: IOException) {
                throw CatalogStorageFailure(error)
              }
              output.use {
                val input = source.byteStream()
                val buffer = ByteArray(64 * 1024)
                var received = 0L
                // The loop also stops on cancellation, and the next check then throws so that a
                // partial file is never handed off.
                while (continuation.isActive) {
                  val read = input.read(buffer)
                  if (read == -1) break
                  received += read
                  // With the default limit of 134217728 bytes, a body that reaches 134217729 bytes
                  // fails mid-stream.
                  if (received > maxBytes) throw CatalogResponseTooLarge()
                  try { output.write(buffer, 0, read) } catch (error: IOException) {
                    throw CatalogStorageFailure(error)
                  }
                }
                if (!continuation.isActive) throw IOException("Cancelado")
                if (received == 0L) throw CatalogFormatFailure()
                // A declared length of 1000 with only 900 bytes received counts as a connection
                // failure.
                if (source.contentLength() >= 0L && received != source.contentLength()) {
                  throw CatalogConnectionFailure(IOException("Resposta incompleta"))
                }
              }
            }
            if (continuation.isActive) {
              handedOff = true
              // The onCancellation handler deletes the file if cancellation races with this
              // resume.
              continuation.resume(temporary) { _, file, _ -> file.delete() }
            }
          } catch (error: Throwable) {
            temporary.delete()
            // Plain IOExceptions, including the cancellation one above, are wrapped as connection
            // failures; catalog failure types and non-IO throwables pass through unchanged.
            val failure = when {
            error is IOException &&
              error !is CatalogServerFailure &&
              error !is CatalogStorageFailure &&
              error !is CatalogFormatFailure &&
              error !is CatalogResponseTooLarge &&
              error !is CatalogConnectionFailure -> CatalogConnectionFailure(error)
            else -> error
            }
            if (continuation.isActive) continuation.resumeWithException(failure)
          } finally {
            // The file belongs to the caller only once it has been handed off.
            if (!handedOff) temporary.delete()
          }
        }
      })
    }
  }
}
