/*
 * Fills Compose state for one series item with its episodes, its details and a starting season,
 * and fetches the episodes and details at the same time in the caller's scope.
 */
package br.com.torrevia.iptv.mobile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.model.ClientState
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadDetails(
    repository: CatalogRepository,
    state: ClientState,
    item: CatalogItemEntity,
    episodes: MutableState<List<SeriesEpisodeEntity>>,
    info: MutableState<MovieDetails?>,
    season: MutableIntState
) {
    // Both requests start before either one is awaited, so they run side by side.
    val metadata = async { loadMetadata(repository, state, item) }
    val eps = async { loadEpisodes(repository, state, item) }   // in parallel
    episodes.value = eps.await()
    info.value = metadata.await()
    // Picks the lowest season present, so episodes from seasons 2 and 3 give 2, and an empty list
    // gives 0.
    season.intValue = episodes.value.minOfOrNull { it.seasonNumber } ?: 0
}
