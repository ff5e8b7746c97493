package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * Sprite sheets (columns x rows frames each) and the single frames already uploaded; revision
 * goes into frame URLs as ?rev=. Absent keys give empty lists and zeros.
 */
data class SeekPreviewManifestDto(
    @Json(name = "sprite_urls") val spriteUrls: List<String> = emptyList(),
    val columns: Int = 0,
    val rows: Int = 0,
    @Json(name = "interval_ms") val intervalMs: Long = 0L,
    @Json(name = "total_frames") val totalFrames: Int = 0,
    @Json(name = "distributed_frame_base_url") val distributedFrameBaseUrl: String = "",
    @Json(name = "distributed_ready_frames") val distributedReadyFrames: List<Int> = emptyList(),
    val revision: String = "",
)
