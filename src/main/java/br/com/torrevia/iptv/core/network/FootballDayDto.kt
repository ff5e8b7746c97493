package br.com.torrevia.iptv.core.network

/**
 * A day (yyyy-MM-dd) of the bootstrap feed; not available when the key is absent.
 */
data class FootballDayDto(
    val date: String = "",
    val available: Boolean = false,
    val matches: List<FootballMatchDto> = emptyList(),
)
