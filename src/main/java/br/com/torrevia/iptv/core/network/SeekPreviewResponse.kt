package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * manifest stays null until previews exist; an absent retry_after_ms means 5000 ms.
 */
data class SeekPreviewResponse(
    val ok: Boolean = false,
    val status: String = "",
    val message: String = "",
    val manifest: SeekPreviewManifestDto? = null,
    @Json(name = "retry_after_ms") val retryAfterMs: Long = 5_000L,
)
