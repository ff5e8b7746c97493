package br.com.torrevia.iptv.core.network

/**
 * Statistics block of one team.
 */
data class FootballTeamStatisticsDto(
    val team: FootballTeamDto = FootballTeamDto(),
)
