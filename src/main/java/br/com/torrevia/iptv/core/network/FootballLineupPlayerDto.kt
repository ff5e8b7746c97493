package br.com.torrevia.iptv.core.network

/**
 * number stays null when the shirt number is unknown.
 */
data class FootballLineupPlayerDto(
    val number: Int? = null,
    val name: String = "",
    val position: String = "",
)
