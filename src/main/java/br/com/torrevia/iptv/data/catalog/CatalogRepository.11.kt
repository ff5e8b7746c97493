package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.network.DistributedPreviewClaimRequest
import br.com.torrevia.iptv.core.network.DistributedPreviewClaimResponse
import br.com.torrevia.iptv.core.network.DistributedPreviewUploadResponse
import br.com.torrevia.iptv.core.network.SeekPreviewRequest
import br.com.torrevia.iptv.core.network.SeekPreviewResponse
import br.com.torrevia.iptv.core.network.TorreViaApi
import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Each call returns null instead of throwing, except on cancellation. The bearer token is read
 * again on every call, so a changed token applies to the next request.
 */
class CatalogRepository(
    private val metadataApi: TorreViaApi,
    private val bearerTokenProvider: () -> String?
) {
    suspend fun seekPreview(
        playback: PlaybackTarget,
        durationMs: Long,
        positionMs: Long
    ): SeekPreviewResponse? {
        // Only movies and episodes get previews. Any other type returns null before the token is
        // read.
        if (playback.type != "movie" && playback.type != "episode") return null
        if (playback.contentId.isBlank()) return null
        // A null or blank token skips the request and returns null.
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return null
        return runCatching {
            // Negative positions are clamped, so a targetMs of -300 is sent as 0.
            metadataApi.seekPreview(
                authorization = "Bearer $token",
                request = SeekPreviewRequest(
                    type = playback.type,
                    contentId = playback.contentId,
                    extension = playback.containerExt,
                    title = playback.title,
                    seriesTitle = playback.seriesTitle,
                    seasonNumber = playback.seasonNumber,
                    episodeNumber = playback.episodeNumber,
                    generateIfMissing = true,
                    durationMs = durationMs.coerceAtLeast(0),
                    targetMs = positionMs.coerceAtLeast(0)
                )
            )
        }.getOrElse { e ->
            // Cancellation must propagate; other failures yield null
            if (e is CancellationException) throw e
            null
        }
    }

    suspend fun distributedPreviewClaim(
        playback: PlaybackTarget,
        durationMs: Long,
        positionMs: Long
    ): DistributedPreviewClaimResponse? {
        if (playback.type != "movie" && playback.type != "episode") return null
        // Unlike seekPreview, a claim needs a real duration: durationMs of 0 or less returns null,
        // while seekPreview would send it as 0.
        if (playback.contentId.isBlank() || durationMs <= 0) return null
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return null
        return runCatching {
            metadataApi.distributedPreviewClaim(
                authorization = "Bearer $token",
                request = DistributedPreviewClaimRequest(
                    type = playback.type,
                    contentId = playback.contentId,
                    extension = playback.containerExt,
                    title = playback.title,
                    seriesTitle = playback.seriesTitle,
                    seasonNumber = playback.seasonNumber,
                    episodeNumber = playback.episodeNumber,
                    durationMs = durationMs,
                    targetMs = positionMs.coerceAtLeast(0)
                )
            )
        }.getOrElse { e ->
            if (e is CancellationException) throw e
            null
        }
    }

    suspend fun uploadDistributedPreviewFrame(
        leaseToken: String,
        jpegBytes: ByteArray
    ): DistributedPreviewUploadResponse? {
        // A blank lease or an empty frame returns null without making a request.
        if (leaseToken.isBlank() || jpegBytes.isEmpty()) return null
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return null
        return runCatching {
            // The lease token travels as a plain-text part, and the JPEG as a file part named
            // "frame" (frame.jpg).
            metadataApi.distributedPreviewUpload(
                "Bearer $token",
                leaseToken.toRequestBody("text/plain".toMediaType()),
                MultipartBody.Part.createFormData(
                    name = "frame",
                    filename = "frame.jpg",
                    body = jpegBytes.toRequestBody("image/jpeg".toMediaType())
                )
            )
        }.getOrElse { e ->
            if (e is CancellationException) throw e
            null
        }
    }

    companion object
}
