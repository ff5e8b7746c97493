/*
 * Carries one competition season's standings for display: group tables, knockout rounds, current
 * stage, format, and an availability flag with a message.
 */
package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballKnockoutRoundDto
import br.com.torrevia.iptv.core.network.FootballStandingGroupDto

/**
 * Only knockout, currentStage and format have defaults.
 */
data class FootballStandingsUi(
    val knockout: List<FootballKnockoutRoundDto> = emptyList(),
    val currentStage: String = "",
    val competitionId: Int,
    val competitionLabel: String,
    val season: Int,
    val logo: String,
    val available: Boolean,
    val groups: List<FootballStandingGroupDto>,
    val format: String = "table",
    val message: String,
)
