package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * Body of distributed_preview_claim.php: the same content fields as SeekPreviewRequest, asking
 * for a frame near targetMs to capture.
 */
data class DistributedPreviewClaimRequest(
    val type: String,
    @Json(name = "content_id") val contentId: String,
    val extension: String,
    val title: String,
    @Json(name = "series_title") val seriesTitle: String,
    @Json(name = "season_number") val seasonNumber: Int,
    @Json(name = "episode_number") val episodeNumber: Int,
    @Json(name = "duration_ms") val durationMs: Long,
    @Json(name = "target_ms") val targetMs: Long,
)
