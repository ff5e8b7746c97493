/*
 * Decoded envelope listing competitions and day groups with ok, stale and message fields; the
 * generated_at JSON key fills generatedAt.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class FootballHomeResponse(
    val ok: Boolean = false,
    val competitions: List<FootballCompetitionDto> = emptyList(),
    val stale: Boolean = false,
    val days: List<FootballDayDto> = emptyList(),
    @Json(name = "generated_at") val generatedAt: String = "",
    val message: String = ""
)
