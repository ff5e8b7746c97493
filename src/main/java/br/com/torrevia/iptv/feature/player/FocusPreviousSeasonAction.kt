/*
 * Moves focus to the previous season tab through moveSeasonFocus, starting from the queue's index
 * for focusedSeason[0].
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

import br.com.torrevia.iptv.core.performance.DpadFocusQueue

internal class FocusPreviousSeasonAction(
    private val seasonMoves: DpadFocusQueue,
    private val focusedSeason: IntArray,
    private val seasons: List<Int>,
    private val seasonState: LazyListState,
    private val seasonRequesters: List<FocusRequester>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // The target is floored at 0. On the first tab, 0 minus 1 gives -1, which is raised to 0,
        // so that tab is targeted again.
        moveSeasonFocus(
            seasons = seasons,
            seasonMoves = seasonMoves,
            seasonState = seasonState,
            seasonRequesters = seasonRequesters,
            targetIndex = (seasonMoves.currentIndex(focusedSeason[0]) - 1).coerceAtLeast(0),
        )
        return true
    }
}
