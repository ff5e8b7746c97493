package br.com.torrevia.iptv.core.network

/**
 * One standings row; its team name is localized after parsing.
 */
data class FootballStandingRowDto(
    val team: FootballTeamDto = FootballTeamDto(),
)
