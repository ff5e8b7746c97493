package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.database.CatalogItemEntity

/**
 * A live channel of the local catalog that shows a match: label is the broadcaster the server
 * names (or the channel name), score (0-100) how sure the server is of the link.
 */
data class FootballChannelOption(
    val channel: CatalogItemEntity,
    val label: String = "",
    val score: Int = 0,
)
