/*
 * Moves focus to the next season tab through moveSeasonFocus, starting from the index the season
 * queue reports for focusedSeason[0].
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

import br.com.torrevia.iptv.core.performance.DpadFocusQueue

internal class FocusNextSeasonAction(
    private val seasonMoves: DpadFocusQueue,
    private val focusedSeason: IntArray,
    private val seasons: List<Int>,
    private val seasonState: LazyListState,
    private val seasonRequesters: List<FocusRequester>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // The target is capped at the last season. With three seasons, current index 2 gives 3,
        // which is clamped to 2, so the same tab is targeted again.
        moveSeasonFocus(
            seasons = seasons,
            seasonMoves = seasonMoves,
            seasonState = seasonState,
            seasonRequesters = seasonRequesters,
            targetIndex = (seasonMoves.currentIndex(focusedSeason[0]) + 1).coerceAtMost(seasons.lastIndex),
        )
        return true
    }
}
