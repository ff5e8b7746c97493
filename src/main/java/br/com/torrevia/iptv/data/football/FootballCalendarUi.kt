package br.com.torrevia.iptv.data.football

/**
 * The matches of one month (yyyy-MM) of a competition; competitionId 0 is the schedule of every
 * competition.
 */
data class FootballCalendarUi(
    val competitionId: Int,
    val competitionLabel: String,
    val month: String,
    val matches: List<FootballMatchUi>,
    val generatedAt: String,
)
