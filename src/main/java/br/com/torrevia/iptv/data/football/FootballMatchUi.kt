package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballMatchDto

/**
 * A localized match with the catalog channels that show it; channels stay empty where they were
 * not resolved (calendar, schedule and detail views).
 */
data class FootballMatchUi(
    val match: FootballMatchDto,
    val channels: List<FootballChannelOption> = emptyList(),
    val aliases: List<String> = emptyList(),
)
