package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.DpadNavigation

fun selectedSeasonValue(selectedSeasonDelegate: MutableIntState): Int {
    return selectedSeasonDelegate.intValue
}

fun setSelectedSeasonValue(selectedSeasonDelegate: MutableIntState, value: Int) {
    selectedSeasonDelegate.intValue = value
}

fun seasonQueueDisposeEffect(seasonMoves: DpadFocusQueue, disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
    // Cancels queued season moves when this leaves composition, so none run against a disposed
    // row.
    return disposableEffectScope.onDispose { seasonMoves.cancel() }
}

fun focusQueueDisposeEffect(focusMoves: DpadFocusQueue, disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
    // Cancels queued episode moves when this leaves composition, so none run against a disposed
    // list.
    return disposableEffectScope.onDispose { focusMoves.cancel() }
}

// Queues a focus move to the episode at targetIndex, scrolling it into view; out-of-range indices are ignored.
fun moveEpisodeFocus(
    visibleEpisodes: List<SeriesEpisodeEntity>,
    focusMoves: DpadFocusQueue,
    listState: LazyListState,
    requesters: List<FocusRequester>,
    targetIndex: Int
) {
    // This bounds check is what keeps requesters[index] inside the list, and it turns an edge
    // press into a no-op.
    if (!(targetIndex >= 0 && targetIndex < visibleEpisodes.size)) {
        return
    }
    focusMoves.moveTo(targetIndex) { index ->
        DpadNavigation.focusListItem(listState, index, requesters[index])
    }
}

// Queues a focus move to the season at targetIndex, scrolling it into view; out-of-range indices are ignored.
fun moveSeasonFocus(
    seasons: List<Int>,
    seasonMoves: DpadFocusQueue,
    seasonState: LazyListState,
    seasonRequesters: List<FocusRequester>,
    targetIndex: Int
) {
    if (!(targetIndex >= 0 && targetIndex < seasons.size)) {
        return
    }
    seasonMoves.moveTo(targetIndex) { index ->
        DpadNavigation.focusListItem(seasonState, index, seasonRequesters[index])
    }
}

/**
 * The index is ignored, so each item's key stays with its season when the list shifts.
 */
fun seasonKey(index: Int, season: Int): Any {
    return season
}

fun episodeKey(index: Int, ep: SeriesEpisodeEntity): Any {
    return ep.key
}

fun seasonRowContent(
    lazyRow: LazyListScope,
    seasons: List<Int>,
    scale: Float,
    seasonRequesters: List<FocusRequester>,
    selectedSeasonDelegate: MutableIntState,
    firstRequester: FocusRequester,
    seasonMoves: DpadFocusQueue,
    seasonState: LazyListState,
    focusedSeason: IntArray
): Unit {
    // Items are keyed by season number, so seasons must not repeat, because a lazy list rejects
    // duplicate keys.
    lazyRow.itemsIndexed(seasons, key = ::seasonKey) { index, season ->
        val selected = selectedSeasonValue(selectedSeasonDelegate) == season
        // focusedSeason is a one-slot holder that records the last focused index.
        Box(
            modifier = Modifier
                .focusRequester(seasonRequesters[index])
                .onFocusChanged { if (it.isFocused) focusedSeason[0] = index }
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when (event.key) {
                        Key.DirectionLeft -> {
                            moveSeasonFocus(seasons, seasonMoves, seasonState, seasonRequesters, index - 1)
                            // Consumed even at the first or last season, where moveSeasonFocus
                            // ignores the index, so focus stays inside the row.
                            true
                        }
                        Key.DirectionRight -> {
                            moveSeasonFocus(seasons, seasonMoves, seasonState, seasonRequesters, index + 1)
                            true
                        }
                        Key.DirectionDown -> {
                            // Down always goes to firstRequester, whatever episode was focused
                            // before.
                            firstRequester.requestFocus()
                            true
                        }
                        else -> false
                    }
                }
                .clickable { setSelectedSeasonValue(selectedSeasonDelegate, season) }
                .background(if (selected) Color.DarkGray else Color.Transparent)
                .padding(horizontal = (12 * scale).dp, vertical = (6 * scale).dp)
        ) {
            Text(
                text = season.toString(),
                fontSize = (14 * scale).sp,
                color = if (selected) Color.White else Color.Gray
            )
        }
    }
}

fun episodeListContent(
    lazyColumn: LazyListScope,
    visibleEpisodes: List<SeriesEpisodeEntity>,
    currentEpisode: SeriesEpisodeEntity,
    scale: Float,
    requesters: List<FocusRequester>,
    seasonRequesters: List<FocusRequester>,
    seasons: List<Int>,
    onEpisode: (SeriesEpisodeEntity) -> Unit,
    focusMoves: DpadFocusQueue,
    focusedIndex: IntArray,
    listState: LazyListState,
    selectedSeasonDelegate: MutableIntState
): Unit {
    // Keyed by ep.key, which must be unique within visibleEpisodes, and requesters must be at
    // least as long as it.
    lazyColumn.itemsIndexed(visibleEpisodes, key = ::episodeKey) { index, ep ->
        val isCurrent = ep.key == currentEpisode.key
        Box(
            modifier = Modifier
                .focusRequester(requesters[index])
                .onFocusChanged { if (it.isFocused) focusedIndex[0] = index }
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when (event.key) {
                        Key.DirectionUp -> {
                            if (index == 0) {
                                // From the first episode, go back up to the selected season
                                val seasonIndex = seasons.indexOf(selectedSeasonValue(selectedSeasonDelegate))
                                // indexOf returns -1 when the selected season is missing from
                                // seasons, so focus stays put, but the event is still consumed.
                                if (seasonIndex >= 0) seasonRequesters[seasonIndex].requestFocus()
                            } else {
                                moveEpisodeFocus(visibleEpisodes, focusMoves, listState, requesters, index - 1)
                            }
                            // The key press is consumed even when the move is ignored, so Up and
                            // Down never let focus leave the list through default traversal.
                            true
                        }
                        Key.DirectionDown -> {
                            moveEpisodeFocus(visibleEpisodes, focusMoves, listState, requesters, index + 1)
                            true
                        }
                        else -> false
                    }
                }
                .clickable { onEpisode(ep) }
                .background(if (isCurrent) Color.DarkGray else Color.Transparent)
                .padding(horizontal = (12 * scale).dp, vertical = (8 * scale).dp)
        ) {
            Text(
                text = ep.title,
                fontSize = (14 * scale).sp,
                color = if (isCurrent) Color.White else Color.LightGray
            )
        }
    }
}
