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

    suspend fun allLiveChannels(): List<CatalogItemEntity> =
        db.catalogDao().allLiveChannels()

    suspend fun page(
        type: String,
        categoryId: String,
        page: Int,
        pageSize: Int = 80
    ): List<CatalogItemEntity> {

        // Page size is part of the key, so the same page fetched with different sizes is cached
        // separately.
        val cacheKey = "$type:$categoryId:$page:$pageSize"

        firstPageRam[cacheKey]?.let {
            return it
        }

        // Offset is page times size: page 2 with 80 rows starts at row 160.
        val rows = db.catalogDao().page(
            type,
            categoryId,
            pageSize,
            page * pageSize
        )

        // Only first pages are kept in memory, at most 12 of them.
        if (page == 0) {
            putBoundedRam(
                cache = firstPageRam,
                order = firstPageRamOrder,
                key = cacheKey,
                value = rows,
                maxEntries = 12
            )
        }

        return rows
    }

    suspend fun specialMovieItems(route: AppRoute): List<CatalogItemEntity> =
        specialItems("movie", route)

    suspend fun specialSeriesItems(route: AppRoute): List<CatalogItemEntity> =
        specialItems("series", route)

    private suspend fun specialItems(type: String, route: AppRoute): List<CatalogItemEntity> =
        withContext(Dispatchers.IO) {
            // Two concurrent callers may both fetch, but the first stored list is kept. A failed
            // fetch throws and stores nothing.
            specialMoviesRam.getOrPut("$type:${route.name}") {
                xtream.fetchSpecialMovies(
                    kind = if (type == "series") XtreamCatalogClient.SpecialKind.SERIES else XtreamCatalogClient.SpecialKind.MOVIE,
                    route = route
                )
            }
        }

    private suspend fun prepareStoredClassification() {
        if (xtream.classifyStoredCatalog()) {
            // Dropping the special lists makes the next request fetch again after
            // reclassification, and the revision bump tells observers the catalog changed.
            specialMoviesRam.clear()
            _catalogRevision.value += 1L
        }
    }

    suspend fun movieDetails(
        p: IptvProvisioning,
        item: CatalogItemEntity
    ): MovieDetails {

        movieDetailsRam[item.key]?.let {
            return it
        }

        // When the provider lookup fails, fall back to what the catalog row already holds.
        val provider = runCatching {
            xtream.fetchMovieDetails(p, item)
        }.getOrElse {
            // Cancellation must propagate, not turn into the fallback details.
            if (it is CancellationException) throw it
            MovieDetails(
                movieId = item.id,
                title = item.title,
                poster = item.poster,
                backdrop = item.backdrop,
                rating = item.rating,
                releaseYear = item.releaseYear
            )
        }

        val details = mergeExternalMetadata(item, provider)
        refreshClassificationFromDetails(item, details)

        // A fallback result is cached too, so the provider is not asked again for this item while
        // the entry stays.
        putBoundedRam(
            cache = movieDetailsRam,
            order = movieDetailsRamOrder,
            key = item.key,
            value = details,
            maxEntries = 24
        )

        return details
    }

    companion object
}
