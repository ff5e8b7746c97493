package br.com.torrevia.iptv.core.network

/**
 * id is a live stream id of the provider; score (0-100) is how sure the server is of it.
 */
data class FootballChannelDto(
    val id: String = "",
    val name: String = "",
    val broadcast: String = "",
    val country: String = "",
    val score: Int = 0,
)
