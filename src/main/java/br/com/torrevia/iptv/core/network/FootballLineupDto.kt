package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * One team's line-up; absent lists are empty.
 */
data class FootballLineupDto(
    val team: FootballTeamDto = FootballTeamDto(),
    @Json(name = "start_xi") val startXi: List<FootballLineupPlayerDto> = emptyList(),
    val substitutes: List<FootballLineupPlayerDto> = emptyList(),
)
