package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * Lower priority and tier come first; absent numbers are 0.
 */
data class FootballCompetitionDto(
    val id: Int = 0,
    val name: String = "",
    val label: String = "",
    val country: String = "",
    @Json(name = "country_name") val countryName: String = "",
    val flagship: Boolean = false,
    val priority: Int = 0,
    val tier: Int = 0,
)
