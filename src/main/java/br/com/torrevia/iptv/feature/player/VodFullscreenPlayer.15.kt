/*
 * Builds the season selector row and the episode list of a fullscreen VOD series picker as
 * LazyListScope extensions, so a caller can place them inside its own lazy list. Both take
 * per-item FocusRequester lists indexed like their items, and both send D-pad moves through one
 * shared DpadFocusQueue. Remembered focus positions live in single-slot IntArrays that the lambdas
 * write directly. These arrays are not Compose state, so writing them never triggers
 * recomposition. Season switches go through changeSeason, and a switch made from an episode row
 * sends focus back to the first episode.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

/**
 * Requires requesters to hold at least one entry per season. Season numbers must be unique,
 * because they are the lazy item keys and duplicate keys make the lazy list throw.
 */
private fun LazyListScope.seasonsRow(
    seasons: List<Int>,
    scale: Float,
    requesters: List<FocusRequester>,
    selectedSeason: Int,
    selectedSeasonF: FocusRequester,
    focusMoves: DpadFocusQueue,
    listState: LazyListState,
    focusedIndex: IntArray,
    episodeRequesters: List<FocusRequester>,
    focusedEpisode: IntArray,
    changeSeason: (Int) -> Unit,
) {
    items(seasons.size, key = { seasons[it] }) { index ->
        val season = seasons[index]
        // The selected season's button carries selectedSeasonF as well as its own requester, so
        // other code can focus the current season without knowing its index. Down jumps to the
        // episode remembered in focusedEpisode[0] and does nothing if that index is out of range.
        VodFocusButton(
            title = "T$season",
            scale = scale,
            modifier = Modifier
                .width((100f * scale).dp)
                .then(if (season == selectedSeason) Modifier.focusRequester(selectedSeasonF) else Modifier)
                .focusRequester(requesters[index])
                .vodKeyDpadSerial(
                    index = index,
                    size = seasons.size,
                    orientation = DpadOrientation.Horizontal,
                    onMove = focusMoves::submit,
                    onMoveProcessed = focusMoves::onMoveProcessed,
                    onUp = null,
                    onDown = { episodeRequesters.getOrNull(focusedEpisode[0])?.requestFocus() },
                ),
            selected = season == selectedSeason,
        ) {
            // Stores the activated button's position in slot 0 before the season switch runs.
            focusedIndex[0] = index
            changeSeason(season)
        }
    }
}

/**
 * The opt-in is needed for Modifier.animateItem on each row.
 */
@OptIn(ExperimentalFoundationApi::class)
private fun LazyListScope.episodesColumn(
    episodes: List<SeriesEpisodeEntity>,
    currentEpisode: SeriesEpisodeEntity?,
    scale: Float,
    requesters: List<FocusRequester>,
    seasonRequesters: List<FocusRequester>,
    seasons: List<Int>,
    onSelected: (SeriesEpisodeEntity) -> Unit,
    focusMoves: DpadFocusQueue,
    focusedIndex: IntArray,
    listState: LazyListState,
    changeSeason: (Int) -> Unit,
) {
    // A row counts as selected when either its key or its id matches the current episode. Only the
    // first row handles Up, which focuses the button of its own season; a season that is missing
    // from seasons gives indexOf -1, which is clamped to the first button.
    itemsIndexed(episodes, key = { _, episode -> episode.key }) { index, episode ->
        EpisodeRow(
            episode = episode,
            selected = episode.key == currentEpisode?.key || episode.id == currentEpisode?.id,
            scale = scale,
            requester = requesters[index],
            onMove = focusMoves::submit,
            onMoveProcessed = focusMoves::onMoveProcessed,
            onSelected = {
                focusedIndex[0] = index
                onSelected(it)
            },
            onUp = if (index == 0) {
                { step -> seasonRequesters[seasons.indexOf(episode.seasonNumber).coerceAtLeast(0)].requestFocusBySerial(step) }
            } else null,
            onLeft = if (index != 0 && episode.seasonNumber != episodes.first().seasonNumber) {
                {
                    // Left and Right exist only on rows after the first whose season differs from
                    // the season of the first (or last) episode. With seasons [1, 2, 3] and an
                    // episode in season 2, indexOf gives 1, so Left picks season 1 and Right picks
                    // season 3. The clamps keep the index inside seasons at either end.
                    val previous = (seasons.indexOf(episode.seasonNumber) - 1).coerceAtLeast(0)
                    changeSeason(seasons[previous])
                    // After the switch, the remembered episode is reset to 0 and focus goes to the
                    // first row's requester.
                    focusedIndex[0] = 0
                    requesters.getOrNull(0)?.requestFocus()
                }
            } else null,
            onRight = if (index != 0 && episode.seasonNumber != episodes.last().seasonNumber) {
                {
                    val next = (seasons.indexOf(episode.seasonNumber) + 1).coerceAtMost(seasons.lastIndex)
                    changeSeason(seasons[next])
                    focusedIndex[0] = 0
                    requesters.getOrNull(0)?.requestFocus()
                }
            } else null,
            modifier = Modifier.animateItem(),
        )
    }
}
