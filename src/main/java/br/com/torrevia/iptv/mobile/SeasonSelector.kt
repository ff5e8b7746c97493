package br.com.torrevia.iptv.mobile

import androidx.compose.runtime.MutableIntState

/**
 * Calling it sets the selected season to the fixed number seasonNumber.
 */
internal class SeasonSelector(private val seasonNumber: Int, private val season: MutableIntState) : () -> Unit {
    override fun invoke() { season.intValue = seasonNumber }
}
