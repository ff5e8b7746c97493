package br.com.torrevia.iptv.data.football

/**
 * The matches of one day (yyyy-MM-dd, São Paulo calendar).
 */
data class FootballDayUi(
    val date: String,
    val matches: List<FootballMatchUi>,
)
