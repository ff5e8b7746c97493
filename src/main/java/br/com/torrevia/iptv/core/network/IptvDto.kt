package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * The provider account inside the state; missing keys leave it disabled and blank.
 */
data class IptvDto(
    val enabled: Boolean = false,
    val server: String = "",
    val username: String = "",
    val password: String = "",
    @Json(name = "m3u_url") val m3uUrl: String = "",
)
