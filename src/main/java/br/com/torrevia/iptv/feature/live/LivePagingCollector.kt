/*
 * Loads more live channels as the list scrolls. It collects the index of the last visible row.
 * When that index comes within 32 rows of the end of the loaded list, it asks the catalog for the
 * next page of 200 and appends only the rows with new keys. Page number, loading flag and end flag
 * are shared MutableState values, read and written through delegated properties.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import kotlinx.coroutines.flow.FlowCollector

internal class LivePagingCollector(
    private val catalog: CatalogRepository,
    private val selectedCategoryState: MutableState<String>,
    private val livePageLoadingState: MutableState<Boolean>,
    private val livePageEndReachedState: MutableState<Boolean>,
    private val channelsState: MutableState<List<CatalogItemEntity>>,
    private val liveLoadedPageState: MutableState<Int>,
) : FlowCollector<Int> {
    private val selectedCategory by selectedCategoryState
    private var livePageLoading by livePageLoadingState
    private var livePageEndReached by livePageEndReachedState
    private var channels by channelsState
    private var liveLoadedPage by liveLoadedPageState

    override suspend fun emit(lastVisible: Int) {
        // Skips the favorites category, a blank category, a negative index, a load already in
        // flight and an exhausted category. It also skips an empty list, so the first page must be
        // loaded elsewhere.
        if (selectedCategory == "__live_favorites__" || selectedCategory.isBlank() || lastVisible < 0 ||
            livePageLoading || livePageEndReached || channels.isEmpty()
        ) return
        // With 200 channels the threshold is 168. With fewer than 32 channels it is 0, so any
        // visible index triggers a load.
        val threshold = (channels.size - 32).coerceAtLeast(0)
        if (lastVisible < threshold) return
        // Set before the suspending page call so overlapping emits stop at the check above. The
        // finally block clears it even if page throws.
        livePageLoading = true
        try {
            val nextPage = liveLoadedPage + 1
            val rows = catalog.page("live", selectedCategory, nextPage, 200)
            if (rows.isEmpty()) {
                livePageEndReached = true
            } else {
                // Rows whose key is already listed are dropped. The page still counts as loaded
                // even when every row was a duplicate.
                val seen = channels.mapTo(HashSet()) { it.key }
                val unique = rows.filter { it.key !in seen }
                if (unique.isNotEmpty()) channels = channels + unique
                liveLoadedPage = nextPage
                // A page shorter than 200 means the category has no more rows, which avoids one
                // extra empty request.
                if (rows.size < 200) livePageEndReached = true
            }
        } finally {
            livePageLoading = false
        }
    }
}
