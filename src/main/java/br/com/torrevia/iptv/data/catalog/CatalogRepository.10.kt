package br.com.torrevia.iptv.data.catalog

import android.content.Context
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.network.TorreViaApi
import coil.request.ImageRequest
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class CatalogRepository(
    private val metadataApi: TorreViaApi,
    private val bearerTokenProvider: () -> String?
) {
    companion object {
        private const val RESUME_UPLOAD_MAX_BYTES = 250_000
        private const val RESUME_UPLOAD_MAX_ATTEMPTS = 2
        private const val RESUME_UPLOAD_RETRY_DELAY_MS = 1_500L
    }

    /**
     * SupervisorJob keeps one failed upload from cancelling the others in this scope.
     */
    private val resumeUploadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Envia o frame em segundo plano; tenta de novo uma vez após uma pausa e
     * desiste se o token mudar entre as tentativas.
     */
    fun uploadResumeFrame(
        playback: PlaybackTarget,
        position: Long,
        captured: Long,
        bytes: ByteArray
    ) {
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return
        if (playback.contentId.isBlank()) return
        // Frames over 250,000 bytes are dropped silently, and no request is made.
        if (bytes.size > RESUME_UPLOAD_MAX_BYTES) return
        resumeUploadScope.launch {
            repeat(RESUME_UPLOAD_MAX_ATTEMPTS) { attempt ->
                if (bearerTokenProvider() != token) return@launch
                val uploaded = runCatching {
                    val type = "text/plain".toMediaType()
                    metadataApi.uploadResumeFrame(
                        "Bearer $token",
                        playback.type.toRequestBody(type),
                        playback.contentId.toRequestBody(type),
                        position.toString().toRequestBody(type),
                        captured.toString().toRequestBody(type),
                        MultipartBody.Part.createFormData(
                            "frame",
                            "frame.jpg",
                            bytes.toRequestBody("image/jpeg".toMediaType())
                        )
                    )
                }.getOrNull()
                if (uploaded?.ok == true) {
                    return@launch
                }
                // The pause happens only after the first failure, so the last attempt ends without
                // waiting.
                if (attempt == 0) delay(RESUME_UPLOAD_RETRY_DELAY_MS)
            }
        }
    }

    /**
     * Coil: requisição autenticada ao servidor. [retry] entra na URL.
     */
    fun resumeFrameModel(context: Context, row: WatchProgressEntity, retry: Int = 0): Any? {
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return null
        if (row.contentId.isBlank()) return null
        val baseUrl = "https://media-backend.example/".trimEnd('/') + "/"
        val url = baseUrl +
            "api/v1/resume_frame.php?" +
            "content_type=" + android.net.Uri.encode(row.contentType) +
            "&content_id=" + android.net.Uri.encode(row.contentId) +
            "&position_ms=" + row.positionMs +
            "&v=" + row.updatedAt +
            "&retry=" + retry
        // A SHA-256 hex digest (64 characters) of the token goes into the cache key, so one
        // account never gets another's cached frame, and the raw token stays out of the key.
        val tokenDigest = java.security.MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // Including updatedAt means a newly uploaded frame gets a new key instead of reusing the
        // stale cached image.
        val versionedKey = "resume:$tokenDigest:${row.contentKey}:${row.updatedAt}"
        return ImageRequest.Builder(context)
            .data(url)
            .addHeader("Authorization", "Bearer $token")
            .memoryCacheKey(versionedKey)
            .diskCacheKey(versionedKey)
            .build()
    }
}
