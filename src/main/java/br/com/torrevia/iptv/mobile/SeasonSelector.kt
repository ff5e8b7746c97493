package br.com.torrevia.iptv.mobile

import androidx.compose.runtime.MutableIntState

/**
 * Calling it sets the selected season to the fixed number n.
 */
internal class SeasonSelector(private val n: Int, private val season: MutableIntState) : () -> Unit {
    override fun invoke() { season.intValue = n }
}
