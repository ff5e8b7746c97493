/*
 * Pairs a knockout stage label with its matches; both default to empty.
 */
package br.com.torrevia.iptv.core.network

data class FootballKnockoutRoundDto(val stage: String = "", val matches: List<FootballMatchDto> = emptyList())
