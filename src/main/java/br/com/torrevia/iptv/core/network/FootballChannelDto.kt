package br.com.torrevia.iptv.core.network

/**
 * id is a live stream id of the provider; channels scoring under 75 are not offered.
 */
data class FootballChannelDto(
    val id: String = "",
    val name: String = "",
    val broadcast: String = "",
    val country: String = "",
    val score: Int = 0,
)
