/*
 * Moves D-pad focus one episode down the visible list, starting from the position the focus queue
 * reports, and leaves focus in place on the last episode.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.performance.DpadFocusQueue

internal class FocusNextEpisodeAction(
    private val focusMoves: DpadFocusQueue,
    private val focusedIndex: IntArray,
    private val visibleEpisodes: List<SeriesEpisodeEntity>,
    private val listState: LazyListState,
    private val requesters: List<FocusRequester>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // The focus queue resolves focusedIndex[0], and the result is clamped into the list's
        // index range before the comparison below.
        val currentIndex = focusMoves.currentIndex(focusedIndex[0]).coerceIn(0, visibleEpisodes.lastIndex)
        if (currentIndex < visibleEpisodes.lastIndex) {
            moveEpisodeFocus(
                visibleEpisodes = visibleEpisodes,
                focusMoves = focusMoves,
                listState = listState,
                requesters = requesters,
                targetIndex = currentIndex + 1,
            )
        }
        // Returns true whether or not focus moved.
        return true
    }
}
