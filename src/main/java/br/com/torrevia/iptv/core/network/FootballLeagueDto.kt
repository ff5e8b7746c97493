package br.com.torrevia.iptv.core.network

/**
 * id stays null when the league has none; the texts default to empty.
 */
data class FootballLeagueDto(
    val id: Int? = null,
    val name: String = "",
    val logo: String = "",
    val country: String = "",
    val round: String = "",
)
