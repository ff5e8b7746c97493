package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.network.MetadataBatchRequest
import br.com.torrevia.iptv.core.network.MetadataLookupItem
import br.com.torrevia.iptv.core.network.TorreViaApi

class CatalogRepository(
    private val db: TorreViaDatabase,
    private val metadataApi: TorreViaApi,
    private val bearerTokenProvider: () -> String?
) {
    companion object

    // Maps English and Portuguese genre names to one canonical English genre.
    private fun canonicalGenre(value: String): String {
        val key = value
        // Values not listed are returned unchanged.
        return when (key) {
            "esportes", "esporte", "sports", "sport" -> "sport"
            "suspense", "thriller" -> "thriller"
            "documentario", "documentary" -> "documentary"
            "action", "acao" -> "action"
            "comedy", "comedia" -> "comedy"
            "history", "historia" -> "history"
            "family", "familia" -> "family"
            "war", "guerra" -> "war"
            "horror", "terror" -> "horror"
            "mystery", "misterio" -> "mystery"
            "fantasy", "fantasia" -> "fantasy"
            "music", "musical", "musica" -> "music"
            "sci fi", "sci-fi", "ficcao cientifica", "science fiction" -> "sci-fi"
            "animacao", "animation", "anime" -> "animation"
            "adventure", "aventura" -> "adventure"
            "biography", "biografia" -> "biography"
            "crime" -> "crime"
            "drama" -> "drama"
            "romance" -> "romance"
            "western", "faroeste" -> "western"
            else -> value
        }
    }

    internal fun stablePositiveHash(value: String): Int {
        // Clearing the sign bit keeps the result in 0..Int.MAX_VALUE, e.g. a hashCode of -1
        // becomes 2147483647.
        return value.hashCode() and Int.MAX_VALUE
    }

    // Fetches missing ratings for up to 20 movies/series, stores them and returns them by key.
    suspend fun enrichRatings(items: List<CatalogItemEntity>): Map<String, String> {
        // A missing or blank token skips the request entirely.
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return emptyMap()
        val candidates = items
            .asSequence()
            .filter { it.type == "movie" || it.type == "series" }
            .filterNot { validRating(it.rating) }
            .distinctBy { it.key }
            .take(20)
            .toList()
        if (candidates.isEmpty()) return emptyMap()

        // Any exception from the call yields an empty map, so nothing is stored.
        val response = runCatching {
            metadataApi.mediaMetadata(
                "Bearer $token",
                MetadataBatchRequest(
                    items = candidates.map { item ->
                        MetadataLookupItem(
                            key = item.key,
                            type = item.type,
                            title = item.title,
                            releaseYear = item.releaseYear
                        )
                    }
                )
            )
        }.getOrNull() ?: return emptyMap()
        if (!response.ok) return emptyMap()

        // Keeps response order; a repeated key keeps its last rating.
        val ratings = linkedMapOf<String, String>()
        response.items.forEach { item ->
            val rating = item.imdbRating.takeIf { it.isNotBlank() } ?: item.rating
            val cleanRating = rating.trim()
            if (item.key.isNotBlank() && validRating(cleanRating)) {
                ratings[item.key] = cleanRating
                // A failed database write is ignored; the rating is still returned and applied to
                // the page cache.
                runCatching { db.catalogDao().updateRating(item.key, cleanRating) }
            }
        }
        if (ratings.isNotEmpty()) applyRatingsToPageCache(ratings)
        return ratings
    }

}
