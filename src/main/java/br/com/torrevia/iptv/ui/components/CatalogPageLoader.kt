/*
 * Collects grid positions and appends the next catalog page of the selected category once a
 * position nears the end of the loaded list. pageLoadingState blocks overlapping loads, and
 * loadedPageState counts the pages fetched. pageEndReachedState stops further requests after a
 * page comes back empty or with fewer than 200 items.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import kotlinx.coroutines.flow.FlowCollector

private class CatalogPageLoader(
    private val gridColumns: Int,
    private val catalog: CatalogRepository,
    private val type: String,
    private val selectedCategoryState: MutableState<String>,
    private val pageLoadingState: MutableState<Boolean>,
    private val pageEndReachedState: MutableState<Boolean>,
    private val itemsForCategoryState: MutableState<List<CatalogItemEntity>>,
    private val loadedPageState: MutableState<Int>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Skips negative positions, a blank category, a load already running, a reached end or an
        // empty list.
        if (value < 0 || selectedCategoryState.value.isBlank() || pageLoadingState.value || pageEndReachedState.value || itemsForCategoryState.value.isEmpty()) {
            return
        }
        // Load the next page once the last visible item is within three rows of the end
        val threshold = (itemsForCategoryState.value.size - gridColumns * 3).coerceAtLeast(0)
        if (value < threshold) {
            return
        }
        pageLoadingState.value = true
        try {
            val nextPage = loadedPageState.value + 1
            val items = catalog.page(type, selectedCategoryState.value, nextPage, 200)
            if (items.isEmpty()) {
                pageEndReachedState.value = true
            } else {
                // Items whose keys are already shown are dropped, but the page counter still
                // advances so the same page is not fetched again.
                val existingKeys = itemsForCategoryState.value.mapTo(HashSet()) { item -> item.key }
                val appended = items.filter { item -> item.key !in existingKeys }
                if (appended.isNotEmpty()) {
                    itemsForCategoryState.value = itemsForCategoryState.value + appended
                }
                loadedPageState.value = nextPage
                if (items.size < 200) {
                    pageEndReachedState.value = true
                }
            }
        } finally {
            pageLoadingState.value = false
        }
    }
}
