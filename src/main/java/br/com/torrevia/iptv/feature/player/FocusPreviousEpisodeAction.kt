/*
 * Moves D-pad focus one episode up the visible list. From the first episode it passes focus to the
 * tab of the currently selected season instead, which links the episode list back to the season
 * row.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester

import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.performance.DpadFocusQueue

internal class FocusPreviousEpisodeAction(
    private val focusMoves: DpadFocusQueue,
    private val focusedIndex: IntArray,
    private val visibleEpisodes: List<SeriesEpisodeEntity>,
    private val seasonRequesters: List<FocusRequester>,
    private val seasons: List<Int>,
    private val listState: LazyListState,
    private val requesters: List<FocusRequester>,
    private val selectedSeason: MutableIntState,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // The position comes from the queue for focusedIndex[0] and is clamped into 0..lastIndex,
        // so only index 0 takes the branch that leaves the list.
        val currentIndex = focusMoves.currentIndex(focusedIndex[0]).coerceIn(0, visibleEpisodes.lastIndex)
        if (currentIndex > 0) {
            moveEpisodeFocus(
                visibleEpisodes = visibleEpisodes,
                focusMoves = focusMoves,
                listState = listState,
                requesters = requesters,
                targetIndex = currentIndex - 1,
            )
        } else {
            // On the first episode, focus goes back up to the selected season tab.
            seasonRequesters[seasons.indexOf(selectedSeason.intValue)].requestFocus()
        }
        // Returns true in both branches, including when focus moves to a season tab.
        return true
    }
}
