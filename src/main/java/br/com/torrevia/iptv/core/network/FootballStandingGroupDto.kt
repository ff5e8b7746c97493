package br.com.torrevia.iptv.core.network

/**
 * Rows of one standings group; none when absent.
 */
data class FootballStandingGroupDto(
    val rows: List<FootballStandingRowDto> = emptyList(),
)
