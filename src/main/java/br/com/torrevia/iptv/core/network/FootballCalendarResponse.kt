package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * A month (yyyy-MM) of matches, of one competition or of the whole schedule.
 */
data class FootballCalendarResponse(
    val ok: Boolean = false,
    @Json(name = "competition_id") val competitionId: Int = 0,
    @Json(name = "competition_label") val competitionLabel: String = "",
    val month: String = "",
    val matches: List<FootballMatchDto> = emptyList(),
    @Json(name = "generated_at") val generatedAt: String = "",
    val message: String = "",
)
