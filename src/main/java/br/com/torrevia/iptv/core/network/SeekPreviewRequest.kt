package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * Body of seek_preview.php. Season and episode are 0 for a movie; generateIfMissing asks the
 * server to start building previews it does not have yet.
 */
data class SeekPreviewRequest(
    val type: String,
    @Json(name = "content_id") val contentId: String,
    val extension: String,
    val title: String,
    @Json(name = "series_title") val seriesTitle: String,
    @Json(name = "season_number") val seasonNumber: Int,
    @Json(name = "episode_number") val episodeNumber: Int,
    @Json(name = "generate_if_missing") val generateIfMissing: Boolean,
    @Json(name = "duration_ms") val durationMs: Long,
    @Json(name = "target_ms") val targetMs: Long,
)
