package br.com.torrevia.iptv.core.network

/**
 * A payload without ok reads as not ok.
 */
data class FootballCompetitionsResponse(
    val ok: Boolean = false,
    val competitions: List<FootballCompetitionDto> = emptyList(),
    val message: String = "",
)
