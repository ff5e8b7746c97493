package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * match stays null when the server does not know the match; the sections default to empty.
 */
data class FootballMatchDetailResponse(
    val ok: Boolean = false,
    val message: String = "",
    @Json(name = "competition_id") val competitionId: Int = 0,
    val match: FootballMatchDto? = null,
    val events: List<FootballEventDto> = emptyList(),
    val lineups: List<FootballLineupDto> = emptyList(),
    val statistics: List<FootballTeamStatisticsDto> = emptyList(),
)
