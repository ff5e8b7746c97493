/*
 * Writes its season into the shared selectedSeason state, which makes that season the selected
 * one.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.runtime.MutableIntState

internal class SeasonSelectAction(
    private val season: Int,
    private val selectedSeason: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        selectedSeason.intValue = season
    }
}
