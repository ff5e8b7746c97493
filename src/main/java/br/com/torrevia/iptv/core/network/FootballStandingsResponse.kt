package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * An absent format means a plain table.
 */
data class FootballStandingsResponse(
    val ok: Boolean = false,
    @Json(name = "competition_id") val competitionId: Int = 0,
    @Json(name = "competition_label") val competitionLabel: String = "",
    val season: Int = 0,
    val logo: String = "",
    val available: Boolean = false,
    val groups: List<FootballStandingGroupDto> = emptyList(),
    val knockout: List<FootballKnockoutRoundDto> = emptyList(),
    @Json(name = "current_stage") val currentStage: String = "",
    val format: String = "table",
    val message: String = "",
)
