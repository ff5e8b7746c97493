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

// Episode panel: a row of season tabs above a list of the selected season's episodes.
@Composable
private fun EpisodePanelContent(
    episodes: List<SeriesEpisodeEntity>,
    currentEpisode: SeriesEpisodeEntity?,
    firstRequester: FocusRequester,
    scale: Float,
    onEpisode: (SeriesEpisodeEntity) -> Unit,
) {
    // Returning early here also keeps seasons.first() below from running on an empty list, where
    // it would throw.
    if (episodes.isEmpty()) {
        UltraText("Nenhum episódio disponível nesta temporada.", size = 14, color = UltraColors.Muted)
        return
    }
    // Season numbers are deduplicated and sorted ascending, so episodes from seasons 2, 1, 2 give
    // [1, 2]. A tab's index is its position in this list.
    val seasons = remember(episodes) { episodes.map { it.seasonNumber }.distinct().sorted() }
    // Keyed on the episode list and the current episode's key, so the selection resets to the
    // playing episode's season whenever either changes. A season not present in the list falls
    // back to the lowest season.
    var selectedSeason by remember(episodes, currentEpisode?.key) {
        mutableIntStateOf(currentEpisode?.seasonNumber?.takeIf { it in seasons } ?: seasons.first())
    }
    val seasonRequesters = remember(seasons) { seasons.map { FocusRequester() } }
    // indexOf returns -1 for a missing season, so the value is clamped to 0 to keep the initial
    // scroll index valid.
    val seasonState = rememberLazyListState(seasons.indexOf(selectedSeason).coerceAtLeast(0))
    val scope = rememberCoroutineScope()
    // The tab move queue and the focused tab slot are rebuilt whenever the season list changes.
    val seasonMoves = remember(seasons) { DpadFocusQueue(scope) }
    // Last focused season tab, shared with the tab key handlers.
    val focusedSeason = remember(seasons) { intArrayOf(seasons.indexOf(selectedSeason).coerceAtLeast(0)) }
    // Closes the queue when it is replaced or the panel leaves composition.
    DisposableEffect(seasonMoves) { onDispose { seasonMoves.close() } }
    val visibleEpisodes = remember(episodes, selectedSeason) { episodes.filter { it.seasonNumber == selectedSeason } }
    val episodeKeys = remember(visibleEpisodes) { visibleEpisodes.map { it.key } }
    // The current episode is matched by key or id. If it is not in the visible season, the result
    // is 0 and focus starts on the first row.
    val initialIndex = remember(episodeKeys, currentEpisode?.key) {
        visibleEpisodes.indexOfFirst { it.key == currentEpisode?.key || it.id == currentEpisode?.id }.coerceAtLeast(0)
    }
    // The row at initialIndex reuses firstRequester so the caller's requester lands on the current
    // episode. Every other row gets its own requester.
    val requesters = remember(episodeKeys, firstRequester, initialIndex) {
        episodeKeys.mapIndexed { index, _ -> if (index == initialIndex) firstRequester else FocusRequester() }
    }
    // Wrapping this in key(selectedSeason) creates a fresh scroll state per season. A newly
    // selected season then opens at its own initial index instead of keeping the previous offset.
    val listState = key(selectedSeason) { rememberLazyListState(initialIndex) }
    // Last focused episode row, shared with the row key handlers.
    val focusedIndex = remember(episodeKeys) { intArrayOf(initialIndex) }
    val focusMoves = remember(episodeKeys) { DpadFocusQueue(scope) }
    DisposableEffect(focusMoves) { onDispose { focusMoves.close() } }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LazyRow(
            state = seasonState,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            seasonsRow(
                seasons = seasons,
                scale = scale,
                requesters = seasonRequesters,
                selectedSeason = selectedSeason,
                selectedSeasonF = firstRequester,
                focusMoves = seasonMoves,
                listState = seasonState,
                focusedIndex = focusedSeason,
            ) { selectedSeason = it }
        }
        // The spacing scales with the panel, so a scale of 1.5 gives 21dp.
        Spacer(Modifier.height((14f * scale).dp))
        // The weight gives the episode list all the height left below the tab row.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            state = listState,
        ) {
            episodesColumn(
                episodes = visibleEpisodes,
                currentEpisode = currentEpisode,
                scale = scale,
                requesters = requesters,
                seasonRequesters = seasonRequesters,
                seasons = seasons,
                onSelected = onEpisode,
                focusMoves = focusMoves,
                focusedIndex = focusedIndex,
                listState = listState,
                changeSeason = { selectedSeason = it },
            )
        }
    }
}

private fun LazyListScope.seasonsRow(
    seasons: List<Int>,
    scale: Float,
    requesters: List<FocusRequester>,
    selectedSeason: Int,
    selectedSeasonF: FocusRequester,
    focusMoves: DpadFocusQueue,
    listState: LazyListState,
    focusedIndex: IntArray,
    changeSeason: (Int) -> Unit,
) {
    // Tabs are keyed by season number, which is unique after distinct().
    items(seasons.size, key = { seasons[it] }) { index ->
        val season = seasons[index]
        // firstRequester is attached both to the selected tab and to the current episode row.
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
                    onDown = { requesters.getOrNull(focusedIndex[0])?.requestFocus() },
                ),
            selected = season == selectedSeason,
        ) {
            // The clicked tab is recorded before the season changes.
            focusedIndex[0] = index
            changeSeason(season)
        }
    }
}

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
    // Rows are keyed by episode key, and requesters are indexed by position in the same order.
    // Pressing Up on the first row focuses its season's tab, falling back to tab 0 when the season
    // is missing.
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
                    val previous = (seasons.indexOf(episode.seasonNumber) - 1).coerceAtLeast(0)
                    changeSeason(seasons[previous])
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
