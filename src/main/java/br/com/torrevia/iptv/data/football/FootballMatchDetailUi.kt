package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballEventDto
import br.com.torrevia.iptv.core.network.FootballLineupDto
import br.com.torrevia.iptv.core.network.FootballTeamStatisticsDto

/**
 * One match with the section the screen asked for (events, lineups or statistics); the others
 * stay empty.
 */
data class FootballMatchDetailUi(
    val competitionId: Int,
    val match: FootballMatchUi,
    val events: List<FootballEventDto> = emptyList(),
    val lineups: List<FootballLineupDto> = emptyList(),
    val statistics: List<FootballTeamStatisticsDto> = emptyList(),
    val channels: List<FootballChannelOption> = emptyList(),
    val summary: String = "",
    val message: String = "",
)
