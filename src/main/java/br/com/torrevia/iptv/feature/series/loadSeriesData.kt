/*
 * Starts the details, episodes and favorite lookups as child coroutines of one scope and returns
 * all three results together once every lookup finishes.
 */
package br.com.torrevia.iptv.feature.series

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.data.catalog.CatalogRepository

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Loads details, episodes and favorite state concurrently.
internal suspend fun loadSeriesData(
    repository: CatalogRepository,
    provisioning: IptvProvisioning,
    entity: CatalogItemEntity,
): Triple<MovieDetails?, Result<List<SeriesEpisodeEntity>>, Boolean> = coroutineScope {
    val detailsDeferred = async { loadSeriesDetails(repository, provisioning, entity) }
    val episodesDeferred = async { loadSeriesEpisodes(repository, provisioning, entity) }
    val favoriteDeferred = async { isFavoriteSeries(repository, entity) }

    // The await order only sets the Triple's slots, since all three jobs already run in parallel;
    // each helper catches its own exceptions, so one failing lookup does not cancel its siblings.
    Triple(detailsDeferred.await(), episodesDeferred.await(), favoriteDeferred.await())
}
