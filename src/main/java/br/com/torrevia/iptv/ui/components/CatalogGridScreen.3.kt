package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.DpadNavigation
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Moves focus inside the poster grid; leaves the grid for the top navigation
// (up from the first row) or for the category pane (left from the first column).
private fun movePoster(
    gridFocusQueue: DpadFocusQueue,
    gridColumns: Int,
    topNavRequester: FocusRequester?,
    showCategoryPane: Boolean,
    categories: List<CategoryEntity>,
    itemsForCategory: MutableState<List<CatalogItemEntity>>,
    gridState: LazyGridState,
    itemRequesterCache: MutableMap<String, FocusRequester>,
    selectedCategory: MutableState<String>,
    categoryListState: LazyListState,
    categoryRequesters: Map<String, FocusRequester>,
    navigationScope: CoroutineScope,
    navigationJob: MutableState<Job?>,
    index: Int,
    horizontal: Int = 0,
    vertical: Int = 0
): Boolean {
    // Uses the queue's current index rather than index, so a pending move that has not reached
    // focus yet still counts as the starting point for the next press.
    val current = gridFocusQueue.currentIndex(index)
    // The column within the row. With 4 columns, index 9 is column 1.
    val column = current % gridColumns
    val target = when {
        vertical != 0 -> DpadNavigation.verticalTarget(current, itemsForCategory.value.size, gridColumns, vertical)
        horizontal < 0 && column > 0 -> current - 1
        // Moving right stops at the last item, even when a short final row leaves that item before
        // the last column.
        horizontal > 0 && column < gridColumns - 1 && current < itemsForCategory.value.lastIndex -> current + 1
        else -> null
    }
    if (target != null) {
        gridFocusQueue.moveTo(target) {
            requestGridFocus(gridState, itemRequesterCache, itemsForCategory, it)
        }
    } else if (vertical < 0 && current < gridColumns && topNavRequester != null) {
        // Drops queued grid moves before focus leaves the grid, so none of them runs after focus
        // is on the top navigation.
        gridFocusQueue.cancel()
        topNavRequester.requestFocus()
    } else if (horizontal < 0 && column == 0 && showCategoryPane) {
        gridFocusQueue.cancel()
        val categoryIndex = categories
            .indexOfFirst { it.id == selectedCategory.value }
            .coerceAtLeast(0)
        categories.getOrNull(categoryIndex)?.let { category ->
            navigateFocus(navigationScope, navigationJob) {
                DpadNavigation.focusListItem(categoryListState, categoryIndex, categoryRequesters[category.id])
            }
        }
        return true
    }
    // Returns true on every path, so the key is consumed even at a grid edge where focus does not
    // move.
    return true
}

private fun focusCategories(
    categories: List<CategoryEntity>,
    selectedCategory: MutableState<String>,
    categoryListState: LazyListState,
    categoryRequesters: Map<String, FocusRequester>,
    navigationScope: CoroutineScope,
    navigationJob: MutableState<Job?>
) {
    val index = categories
        .indexOfFirst { it.id == selectedCategory.value }
        .takeIf { it >= 0 }
        ?: 0
    val category = categories.getOrNull(index) ?: return
    val id = category.id

    navigateFocus(navigationScope, navigationJob) {
        DpadNavigation.focusListItem(categoryListState, index, categoryRequesters[id])
    }
}

// Focuses the poster remembered for this route, or the first poster.
private fun focusPosters(
    itemsForCategory: MutableState<List<CatalogItemEntity>>,
    screenState: ScreenStateStore,
    route: AppRoute,
    gridState: LazyGridState,
    itemRequesterCache: MutableMap<String, FocusRequester>,
    navigationScope: CoroutineScope,
    navigationJob: MutableState<Job?>
) {
    // If the remembered key is not found, the first poster is used. With an empty list, nothing is
    // focused.
    val index = itemsForCategory.value
        .indexOfFirst { it.key == screenState.focusedItem[route] }
        .takeIf { it >= 0 }
        ?: 0
    if (itemsForCategory.value.isNotEmpty()) {
        navigateFocus(navigationScope, navigationJob) {
            requestGridFocus(gridState, itemRequesterCache, itemsForCategory, index)
        }
    }
}
