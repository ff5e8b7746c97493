/*
 * Football schedule by day, with its generation time and a staleness flag.
 */
package br.com.torrevia.iptv.data.football

data class FootballHomeUi(
    val days: List<FootballDayUi>,
    val generatedAt: String,
    val stale: Boolean = false,
)
