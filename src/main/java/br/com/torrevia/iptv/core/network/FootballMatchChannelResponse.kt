package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * channels are only used when channelConfigured is true.
 */
data class FootballMatchChannelResponse(
    val ok: Boolean = false,
    val message: String = "",
    @Json(name = "channel_configured") val channelConfigured: Boolean = false,
    val channels: List<FootballChannelDto> = emptyList(),
)
