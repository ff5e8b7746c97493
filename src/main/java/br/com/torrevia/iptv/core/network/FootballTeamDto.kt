package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * A blank logo is later replaced by the team asset named after sourceId.
 */
data class FootballTeamDto(
    val name: String = "",
    val logo: String = "",
    @Json(name = "source_id") val sourceId: String = "",
)
