package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.core.network.MetadataBatchRequest
import br.com.torrevia.iptv.core.network.MetadataItemDto
import br.com.torrevia.iptv.core.network.MetadataLookupItem
import br.com.torrevia.iptv.core.network.TorreViaApi
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

class CatalogRepository(
    private val db: TorreViaDatabase,
    private val metadataApi: TorreViaApi,
    private val bearerTokenProvider: () -> String?,
) {
    // Primeira página por categoria em memória.
    private val firstPageRam = ConcurrentHashMap<String, List<CatalogItemEntity>>()

    private suspend fun mergeExternalMetadata(item: CatalogItemEntity, provider: MovieDetails): MovieDetails {
        // The lookup is skipped only when rating, plot and cast are all present locally.
        val hasLocalQuality = validRating(provider.rating) && provider.plot.isNotBlank() && provider.cast.isNotBlank()
        if (hasLocalQuality) return provider.copy(rating = normalizedRating(provider.rating))
        val meta = fetchExternalMetadata(item) ?: return provider.copy(rating = normalizedRating(provider.rating))
        // The IMDb rating wins, and the generic rating is used only when it is blank.
        val externalRating = normalizedRating(meta.imdbRating.ifBlank { meta.rating })
        if (validRating(externalRating)) {
            // A failed DB write is ignored, and the RAM cache is still updated.
            runCatching { db.catalogDao().updateRating(item.key, externalRating) }
            applyRatingsToPageCache(mapOf(item.key to externalRating))
        }
        // Non-blank provider fields always win. Blank ones fall back to metadata, then to the
        // catalog item where it has that field.
        return provider.copy(
            title = provider.title.ifBlank { meta.title.ifBlank { item.title } },
            poster = provider.poster.ifBlank { meta.poster.ifBlank { item.poster } },
            backdrop = provider.backdrop.ifBlank { meta.backdrop.ifBlank { item.backdrop } },
            plot = provider.plot.ifBlank { meta.synopsis },
            rating = if (validRating(externalRating)) externalRating else normalizedRating(provider.rating),
            year = provider.year.ifBlank { meta.year.ifBlank { item.releaseYear } },
            duration = provider.duration.ifBlank { meta.duration },
            genre = provider.genre.ifBlank { meta.genre },
            director = provider.director.ifBlank { meta.director },
            cast = provider.cast.ifBlank { meta.cast },
        )
    }

    /**
     * Um único batch de lookup para o item.
     * Retorna null sem token, em caso de falha ou se o item não foi encontrado.
     */
    private suspend fun fetchExternalMetadata(item: CatalogItemEntity): MetadataItemDto? {
        // Lê o token de forma síncrona; token ausente ou vazio não consulta a API.
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return null
        // The rethrow keeps coroutine cancellation from being swallowed. Any other failure or a
        // null response gives null.
        val response = runCatching {
            metadataApi.mediaMetadata(
                "Bearer $token",
                MetadataBatchRequest(listOf(MetadataLookupItem(item.key, item.type, item.title, item.releaseYear))),
            )
        }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: return null
        // Only an entry with the same key and found = true counts. Otherwise the result is null.
        return response.items.firstOrNull { it.key == item.key && it.found }
    }

    /**
     * Aplica ratings sobre o mapa em RAM da primeira página.
     * Por categoria, recria a lista somente se algum item realmente mudou.
     */
    private fun applyRatingsToPageCache(ratings: Map<String, String>) {
        if (ratings.isEmpty()) return
        for ((categoryId, items) in firstPageRam) {
            var changed = false
            val updated = items.map { item ->
                val rating = ratings[item.key]
                if (rating != null && rating != item.rating) {
                    changed = true
                    item.copy(rating = rating)
                } else {
                    item
                }
            }
            // Untouched categories keep their existing list instance.
            if (changed) {
                firstPageRam[categoryId] = updated
            }
        }
    }

    // Nota numérica acima de 0 e até 10, aceitando vírgula como separador decimal.
    private fun validRating(value: String) =
        value.trim().replace(',', '.').matches(RATING_PATTERN) &&
            value.trim().replace(',', '.').toDoubleOrNull()?.let { it > 0.0 && it <= 10.0 } == true

    /**
     * Gives one decimal in Locale.US, for example "7" becomes "7.0" and "7,5" becomes "7.5". Any
     * invalid value, such as "0" or "11", becomes "".
     */
    private fun normalizedRating(value: String) =
        if (validRating(value)) value.trim().replace(',', '.').toDouble().let { parsed ->
            if (parsed % 1.0 == 0.0) String.format(Locale.US, "%.1f", parsed) else String.format(Locale.US, "%.1f", parsed)
        } else ""

    companion object {
        // Pré-compilado uma vez.
        private val RATING_PATTERN = Regex("""\d+(\.\d+)?""")
    }
}
