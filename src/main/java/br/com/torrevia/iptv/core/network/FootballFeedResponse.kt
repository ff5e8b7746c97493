/*
 * Decoded feed envelope with one date's matches, an ok flag and a message; timezone falls back to
 * America/Sao_Paulo when absent.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class FootballFeedResponse(
    val ok: Boolean = false,
    val date: String = "",
    val timezone: String = "America/Sao_Paulo",
    @Json(name = "generated_at") val generatedAt: String = "",
    val version: String = "",
    val matches: List<FootballMatchDto> = emptyList(),
    val message: String = ""
)
