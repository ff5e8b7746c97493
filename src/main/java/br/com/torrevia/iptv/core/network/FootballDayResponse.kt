package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * A payload without ok reads as not ok.
 */
data class FootballDayResponse(
    val ok: Boolean = false,
    val date: String = "",
    val matches: List<FootballMatchDto> = emptyList(),
    @Json(name = "generated_at") val generatedAt: String = "",
    val message: String = "",
)
