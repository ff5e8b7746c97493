/*
 * Fetches missing ratings for the catalog items around the visible part of the grid and writes
 * them back into the shared item list. The shared ratingRequested set keeps each key from being
 * requested twice while that set lives, even across calls.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.runtime.MutableState

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.data.catalog.CatalogRepository

import kotlinx.coroutines.delay

internal class CatalogRatingLoader(
    private val catalog: CatalogRepository,
    private val itemsForCategory: MutableState<List<CatalogItemEntity>>,
    private val ratingRequested: MutableSet<String>
) {
    suspend operator fun invoke(visible: List<Int>) {
        if (visible.isEmpty()) return
        // The wait suspends cancellably, so if the calling coroutine is cancelled in the meantime
        // no request is sent.
        delay(900)
        val first = (visible.minOrNull() ?: 0).coerceAtLeast(0)
        val last = (visible.maxOrNull() ?: first).coerceAtMost(itemsForCategory.value.lastIndex)
        // Example: visible indices 10 to 14 in a 30-item list give a window of 8 to 18, two before
        // and four after, clipped to the list bounds.
        val from = (first - 2).coerceAtLeast(0)
        val to = (last + 4).coerceAtMost(itemsForCategory.value.lastIndex)
        // An empty list has lastIndex -1, so to becomes -1 and the call returns here.
        if (from > to) return
        val candidates = itemsForCategory.value.subList(from, to + 1).asSequence()
            .filter { needsRating(it) }
            .take(8)
            .toList()
        if (candidates.isEmpty()) return

        val ratings = catalog.enrichRatings(candidates)
        if (ratings.isNotEmpty()) {
            itemsForCategory.value = itemsForCategory.value.map { item ->
                val rating = ratings[item.key]
                if (rating == null) item else item.copy(rating = rating)
            }
        }
    }

    private fun needsRating(item: CatalogItemEntity): Boolean {
        val normalizedRating = item.rating.trim().replace(',', '.')
        val ratingValue = normalizedRating.toDoubleOrNull() ?: 0.0
        val hasValidRating = normalizedRating.matches(CATALOG_RATING_PATTERN) && ratingValue > 0.0 && ratingValue <= 10.0
        // add returns false for a key already requested, so an earlier failed lookup is not
        // retried; because take(8) runs on a lazy sequence, keys are only added for items actually
        // taken.
        return !hasValidRating && ratingRequested.add(item.key)
    }
}
