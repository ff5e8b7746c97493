package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.model.MovieDetails
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

class CatalogRepository(private val db: TorreViaDatabase) {
    private val genreRelatedRam = ConcurrentHashMap<String, List<CatalogItemEntity>>()
    private val genreRelatedRamOrder = ConcurrentLinkedQueue<String>()

    companion object

    // Builds a cache key, serves cached results, ranks genre categories by overlap,
    // fills the selection from category pages and external metadata, and stores the result.
    suspend fun relatedMoviesByGenre(
        item: CatalogItemEntity,
        details: MovieDetails,
        limit: Int
    ): List<CatalogItemEntity> {
        data class GenreCategory(val category: CategoryEntity, val overlap: Int)
        data class Scored(
            val item: CatalogItemEntity,
            val overlap: Int,
            val primaryMatch: Boolean,
            val rating: Double,
            val tieBreak: Int
        )

        val targetGenres = genreTokens(details.genre)
        // Nothing is cached here, so these early exits repeat their checks on every call.
        if (targetGenres.isEmpty() || limit <= 0) return emptyList()
        // Genres are sorted so token order does not split the cache, and the limit is part of the
        // key because it changes the result length.
        val cacheKey = item.key + "|" + targetGenres.sorted().joinToString(",") + "|" + limit + "|v1081"
        genreRelatedRam[cacheKey]?.let { return it }

        val categories = db.categoryDao().all("movie").asSequence()
            .filterNot { it.name.isBlank() }
            .toList()
        if (categories.isEmpty()) return emptyList()

        val genreCategories = categories.mapNotNull { category ->
            val overlap = genresFromCategoryName(category.name).count { it in targetGenres }
            if (overlap > 0) GenreCategory(category, overlap) else null
        }.sortedWith(
            compareByDescending<GenreCategory> { it.overlap }
                .thenBy { stablePositiveHash(item.key + "|" + it.category.id) }
        )

        val selected = LinkedHashMap<String, CatalogItemEntity>()
        genreCategories.forEachIndexed { index, genreCategory ->
            if (selected.size < limit) {
                val pageSize = 8
                val firstPage = db.catalogDao().page("movie", genreCategory.category.id, pageSize, 0)
                // Full first page: jump to a stable pseudo-random later page for variety
                val page = if (firstPage.size >= pageSize) {
                    // Yields 0..2, so the page starts at offset 0, 8 or 16. It is stable for the
                    // same item, category and rank, so repeat calls pick the same page.
                    val pageIndex = stablePositiveHash(item.key + "|" + genreCategory.category.id + "|" + index) % 3
                    db.catalogDao().page("movie", genreCategory.category.id, pageSize, pageIndex * pageSize)
                } else {
                    emptyList()
                }
                // An empty later page falls back to the first page, so a category with 8 to 15
                // movies still contributes.
                page.ifEmpty { firstPage }.asSequence()
                    .filterNot { it.key == item.key }
                    .filterNot { it.categoryId != genreCategory.category.id }
                    .sortedBy { stablePositiveHash(item.key + "|" + it.key) }
                    .forEach { candidate ->
                        if (selected.size < limit) selected.getOrPut(candidate.key) { candidate }
                    }
            }
        }

        if (selected.size >= limit) {
            val result = selected.values.take(limit)
            putBoundedRam(genreRelatedRam, genreRelatedRamOrder, cacheKey, result, 12)
            return result
        }

        // Masking the sign bit keeps the seed non-negative, so the modulo below stays in 0..3
        // (offsets 0, 5, 10 or 15).
        val seed = item.key.hashCode() and 0x7fffffff
        val orderedCategories = categories.sortedBy { stablePositiveHash(item.key + "|" + it.id) }
        val candidates = LinkedHashMap<String, CatalogItemEntity>()
        orderedCategories.forEachIndexed { index, category ->
            if (candidates.size < 40) {
                val pageSize = 5
                val pageIndex = ((index * 7 + seed) % 4).coerceAtLeast(0)
                val page = db.catalogDao().page("movie", category.id, pageSize, pageIndex * pageSize)
                    .ifEmpty { db.catalogDao().page("movie", category.id, pageSize, 0) }
                page.asSequence()
                    .filterNot { it.key == item.key }
                    .filterNot { selected.containsKey(it.key) }
                    .filterNot { it.categoryId != category.id }
                    .forEach { candidate ->
                        if (candidates.size < 40) candidates.getOrPut(candidate.key) { candidate }
                    }
            }
        }

        val targetPrimary = targetGenres.firstOrNull()
        val scored = ArrayList<Scored>()
        val source = candidates.values.toList()
        // At most 40 candidates, which makes two batches of 20. The loop stops after the first
        // batch once selected plus scored reaches twice the limit, for example 12 when the limit
        // is 6.
        for (batch in source.chunked(20).take(2)) {
            val metadata = fetchExternalMetadataBatch(batch)
            batch.forEach { candidate ->
                val dto = metadata[candidate.key] ?: return@forEach
                val genres = genreTokens(dto.genre)
                if (genres.isEmpty()) return@forEach
                val overlap = genres.count { it in targetGenres }
                if (overlap <= 0) return@forEach
                val rating = normalizedRating(dto.imdbRating.ifBlank { dto.rating })
                if (validRating(rating)) {
                    // A failed rating write is swallowed so that scoring continues.
                    runCatching { db.catalogDao().updateRating(candidate.key, rating) }
                }
                // An invalid rating keeps the stored value but scores as 0.0 when it cannot be
                // parsed.
                val rated = if (validRating(rating)) candidate.copy(rating = rating) else candidate
                scored += Scored(
                    rated,
                    overlap,
                    targetPrimary != null && genres.contains(targetPrimary),
                    rating.toDoubleOrNull() ?: 0.0,
                    stablePositiveHash(item.key + "|" + candidate.key)
                )
            }
            if (selected.size + scored.size >= limit * 2) break
        }

        // Scored entries are ordered by more shared genres first, then a match on the first target
        // genre, then higher rating, then a stable hash.
        scored.sortedWith(
            compareByDescending<Scored> { it.overlap }
                .thenByDescending { it.primaryMatch }
                .thenByDescending { it.rating }
                .thenBy { it.tieBreak }
        ).forEach { entry ->
            if (selected.size < limit) selected.getOrPut(entry.item.key) { entry.item }
        }

        if (selected.size < limit) {
            for (genreCategory in genreCategories) {
                if (selected.size < limit) {
                    // As a last resort, this takes the first 30 movies of each matching category
                    // in page order, without the hash shuffle.
                    db.catalogDao().page("movie", genreCategory.category.id, 30, 0).asSequence()
                        .filterNot { it.key == item.key }
                        .filterNot { selected.containsKey(it.key) }
                        .filterNot { it.categoryId != genreCategory.category.id }
                        .forEach { candidate ->
                            if (selected.size < limit) selected.getOrPut(candidate.key) { candidate }
                        }
                }
            }
        }

        if (selected.isNotEmpty()) {
            clearFirstPageRam()
        }
        val result = selected.values.take(limit)
        // An empty result is cached as well, so later calls with the same key skip the database.
        putBoundedRam(genreRelatedRam, genreRelatedRamOrder, cacheKey, result, 12)
        return result
    }
}
