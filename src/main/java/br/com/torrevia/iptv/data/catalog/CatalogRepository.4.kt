/*
 * Caches special-movie lists in memory, keyed by content type and route, and calls the Xtream
 * catalog client on the IO dispatcher only when that key has no cached entry.
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.MovieDetails
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class CatalogRepository(
    internal val db: TorreViaDatabase,
    private val xtream: XtreamCatalogClient
) {

    private val firstPageRam = ConcurrentHashMap<String, List<CatalogItemEntity>>()

    private val firstPageRamOrder = ConcurrentLinkedQueue<String>()

    private val movieDetailsRam = ConcurrentHashMap<String, MovieDetails>()

    private val movieDetailsRamOrder = ConcurrentLinkedQueue<String>()
    private val _catalogRevision = MutableStateFlow(0L)
    private val specialMoviesRam = ConcurrentHashMap<String, List<CatalogItemEntity>>()

    /**
     * Nothing removes entries from the cache, so after the first successful fetch a type and route
     * pair keeps returning that same list.
     */
    private suspend fun specialItems(type: String, route: AppRoute): List<CatalogItemEntity> =
        withContext(Dispatchers.IO) {
            // Two concurrent calls that both miss one key may each fetch, and the first list
            // stored wins; a failed fetch stores nothing, so the next call retries.
            specialMoviesRam.getOrPut("$type:${route.name}") {
                // Any type other than exactly "series", including unknown strings, selects MOVIE.
                xtream.fetchSpecialMovies(
                    kind = if (type == "series") XtreamCatalogClient.SpecialKind.SERIES else XtreamCatalogClient.SpecialKind.MOVIE,
                    route = route
                )
            }
        }
    companion object
}
