package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.MovieDetails
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.flow.MutableStateFlow

class CatalogRepository(
    private val db: TorreViaDatabase,
    private val xtream: XtreamCatalogClient,
) {

    private val seriesDetailsRam = ConcurrentHashMap<String, MovieDetails>()
    private val seriesDetailsRamOrder = ConcurrentLinkedQueue<String>()
    private val _catalogRevision = MutableStateFlow(0L)
    private val specialMoviesRam = ConcurrentHashMap<String, List<CatalogItemEntity>>()

    suspend fun seriesDetails(
        p: IptvProvisioning,
        item: CatalogItemEntity,
    ): MovieDetails {
        // A cached entry is returned without contacting the provider, including fallback details
        // stored after a failed lookup.
        seriesDetailsRam[item.key]?.let { return it }
        val provider = runCatching { xtream.fetchSeriesDetails(p, item) }
            .getOrElse {
                // runCatching also catches coroutine cancellation, so rethrow it; otherwise a
                // cancelled call would build and cache fallback details.
                if (it is CancellationException) throw it
                // Fall back to the catalog entry's own data when the provider lookup fails.
                MovieDetails(
                    id = item.id,
                    title = item.title,
                    poster = item.poster,
                    backdrop = item.backdrop,
                    rating = item.rating,
                    releaseYear = item.releaseYear,
                )
            }
        val merged = mergeExternalMetadata(item, provider)
        refreshClassificationFromDetails(item, merged)
        putBoundedRam(seriesDetailsRam, seriesDetailsRamOrder, item.key, merged, 24)
        return merged
    }

    private suspend fun refreshClassificationFromDetails(
        item: CatalogItemEntity,
        details: MovieDetails,
    ) {
        // Items without a stored row have nothing to reclassify.
        val existing = db.catalogDao().findByKey(item.key) ?: return
        val updated = xtream.storeClassificationMetadata(existing, details.genre)
        // Either a classification change or flags differing from the stored row invalidates the
        // special-movie cache and bumps the revision, so observers reload.
        if (updated || existing.specialFlags != item.specialFlags) {
            specialMoviesRam.clear()
            _catalogRevision.value += 1
        }
    }

    companion object
}
