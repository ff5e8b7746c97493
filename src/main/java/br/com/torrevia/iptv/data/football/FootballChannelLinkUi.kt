package br.com.torrevia.iptv.data.football

/**
 * The server's channel decision for a match: whether it configured one, the ids it named, and
 * those the local catalog could open.
 */
data class FootballChannelLinkUi(
    val channelConfigured: Boolean,
    val channels: List<FootballChannelOption>,
    val serverChannelIds: List<String>,
)
