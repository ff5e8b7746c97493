/*
 * Gathers a catalog item's watch progress, favorite flag and movie details into one triple, all
 * fetched concurrently in the caller's scope.
 */
package br.com.torrevia.iptv.feature.movies

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.data.catalog.CatalogRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Loads all three in parallel; progress and favorite failures fall back to null and false.
internal suspend fun CoroutineScope.loadMovieDetails(
    catalog: CatalogRepository,
    item: CatalogItemEntity,
    provisioning: IptvProvisioning
): Triple<WatchProgressEntity?, Boolean, MovieDetails> {
    val progressDeferred = async { runCatching { catalog.progress(item.key) }.getOrNull() }
    val favoriteDeferred = async { runCatching { catalog.isFavorite(item.key) }.getOrDefault(false) }
    // Unlike the other two, a details failure is not caught here, so it surfaces from its await
    // and the whole load fails.
    val detailsDeferred = async { catalog.movieDetails(provisioning, item) }
    // All three already run concurrently, so the await order only decides which result is read
    // first.
    return Triple(progressDeferred.await(), favoriteDeferred.await(), detailsDeferred.await())
}
