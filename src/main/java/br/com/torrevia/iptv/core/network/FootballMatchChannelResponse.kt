package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * channelConfigured tells whether the server has a channel decision at all; channels may be
 * empty either way.
 */
data class FootballMatchChannelResponse(
    val ok: Boolean = false,
    val message: String = "",
    @Json(name = "channel_configured") val channelConfigured: Boolean = false,
    val channels: List<FootballChannelDto> = emptyList(),
)
