package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.ui.theme.UltraColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun LazyListScope.buildCategoryList(
    categories: List<CategoryEntity>,
    categoryRequesters: MutableMap<String, FocusRequester>,
    topNavRequester: FocusRequester,
    screenState: ScreenStateStore,
    route: AppRoute,
    navigationScope: CoroutineScope,
    gridState: LazyGridState,
    itemRequesterCache: MutableMap<String, FocusRequester>,
    adultAccessManager: AdultAccessManager,
    categoryFocusedIndex: IntArray,
    selectedCategory: MutableState<String?>,
    itemsForCategory: MutableState<List<CatalogItemEntity>>,
    navigationJob: MutableState<Job?>,
    pendingAdultCategory: MutableState<CategoryEntity?>
) {
    itemsIndexed(
        categories,
        key = { _, category -> category.key }
    ) { index, category ->

        val requester = categoryRequesters.getOrPut(category.id) {
            FocusRequester()
        }

        var focused by remember {
            mutableStateOf(false)
        }
        CategoryRow(
            item = category,
            selected = category.id == selectedCategory.value,
            focused = focused,
            requester = requester,
            previousRequester = topNavRequester,
            nextRequester = if (index < categories.lastIndex) {
                // The next row's requester is created here, before that row composes, so moving
                // down has a target. getOrPut by id means that row later reuses this same
                // instance.
                categoryRequesters.getOrPut(categories[index + 1].id) { FocusRequester() }
            } else {
                // On the last category, down points back to this row, so focus stays put.
                requester
            },
            onFocusChanged = {
                focused = it
                if (focused) {
                    // Slot 0 of the array is shared with the caller, so the focused index is
                    // visible outside this lambda without creating Compose state.
                    categoryFocusedIndex[0] = index
                    screenState.setFocusedCategory(index)
                }
            },
            onClick = {
                if (adultAccessManager.shouldProtectItem(category.adult, route.screen)) {
                    // Selection waits until the adult-content check is confirmed
                    pendingAdultCategory.value = category
                } else {
                    // Cancelling the previous job first means rapid clicks on several categories
                    // leave only the last selection and its scroll running.
                    navigationJob.value?.cancel()
                    navigationJob.value = navigationScope.launch {
                        selectedCategory.value = category.id
                        gridState.scrollToItem(0)
                    }
                }
            }
        )
    }
}

internal fun LazyGridScope.buildItemGrid(
    itemsForCategory: MutableState<List<CatalogItemEntity>>,
    gridColumns: Int,
    itemRequesterCache: MutableMap<String, FocusRequester>,
    screenState: ScreenStateStore,
    route: AppRoute,
    categories: List<CategoryEntity>,
    adultAccessManager: AdultAccessManager,
    onItemClick: (CatalogItemEntity) -> Unit,
    gridFocusQueue: DpadFocusQueue,
    gridState: LazyGridState,
    topNavRequester: FocusRequester,
    showCategoryPane: Boolean,
    navigationScope: CoroutineScope,
    categoryListState: LazyListState,
    categoryRequesters: Map<String, FocusRequester>,
    pendingAdultItem: MutableState<CatalogItemEntity?>,
    selectedCategory: MutableState<String?>,
    navigationJob: MutableState<Job?>
) {

    // The list is read once, so the keys and the index arithmetic below all come from the same
    // list.
    val catalogItemsSnapshot = itemsForCategory.value

    itemsIndexed(
        catalogItemsSnapshot,
        key = { _, item -> item.key }
    ) { index, item ->

        val requester = itemRequesterCache.getOrPut(item.key) { FocusRequester() }

        ItemRow(
            item = item,
            columns = gridColumns,
            requester = requester,
            upRequester = if (index < gridColumns) topNavRequester else requester,
            leftRequester = if (showCategoryPane && index % gridColumns == 0) {
                // From the first column, left goes to the selected category's row. It falls back
                // to this item when no category is selected or that row has no requester yet.
                selectedCategory.value?.let { categoryRequesters[it] } ?: requester
            } else {
                requester
            },
            onFocused = {
                screenState.setFocusedItem(index)
            },
            onClick = {

                if (adultAccessManager.shouldProtectItem(item.adult, route.screen)) {

                    pendingAdultItem.value = item

                } else {

                    onItemClick(item)
                }

                gridFocusQueue.request(index)

            }
        )
    }
}

internal fun LazyGridScope.buildItemGridWithEntry(
    itemsForCategory: MutableState<List<CatalogItemEntity>>,
    gridColumns: Int,
    showCategoryPane: Boolean,
    entryItemKey: String?,
    contentEntryRequester: FocusRequester,
    virtualEntryRequester: FocusRequester,
    itemRequesterCache: MutableMap<String, FocusRequester>,
    screenState: ScreenStateStore,
    route: AppRoute,
    categories: List<CategoryEntity>,
    adultAccessManager: AdultAccessManager,
    onItemClick: (CatalogItemEntity) -> Unit,
    gridFocusQueue: DpadFocusQueue,
    gridState: LazyGridState,
    topNavRequester: FocusRequester,
    navigationScope: CoroutineScope,
    categoryListState: LazyListState,
    categoryRequesters: Map<String, FocusRequester>,
    pendingAdultItem: MutableState<CatalogItemEntity?>,
    selectedCategory: MutableState<String?>,
    navigationJob: MutableState<Job?>
) {

    val catalogItemsSnapshot = itemsForCategory.value

    itemsIndexed(
        catalogItemsSnapshot,
        key = { _, item -> item.key }
    ) { index, item ->

        // The entry item takes the requester used to move focus into the grid
        val itemKey = if (item.key == entryItemKey) {
            // Because the entry item uses this requester, the cache never gets an entry for its
            // key.
            contentEntryRequester
        } else {
            itemRequesterCache.getOrPut(item.key) { FocusRequester() }
        }

        ItemRow(
            item = item,
            columns = gridColumns,
            requester = itemKey,
            upRequester = if (index < gridColumns) topNavRequester else itemKey,
            leftRequester = when {
                // Order matters here: any column but the first keeps focus before the pane check.
                // The first column goes to the category pane when it is shown, otherwise to the
                // virtual entry.
                index % gridColumns != 0 -> itemKey
                showCategoryPane -> selectedCategory.value?.let { categoryRequesters[it] } ?: itemKey
                else -> virtualEntryRequester
            },
            onFocused = {
                screenState.setFocusedItem(index)
            },
            onClick = {
                if (adultAccessManager.shouldProtectItem(item.adult, route.screen)) {

                    pendingAdultItem.value = item

                } else {

                    onItemClick(item)

                }
            }
        )
    }
}

internal fun clearPendingAdult(
    pendingAdultCategory: MutableState<CategoryEntity?>,
    pendingAdultItem: MutableState<CatalogItemEntity?>
) {
    // Clearing both slots cancels whichever prompt is pending, category or item.
    pendingAdultCategory.value = null
    pendingAdultItem.value = null
}

internal fun confirmPendingAdult(
    onItemClick: (CatalogItemEntity) -> Unit,
    pendingAdultCategory: MutableState<CategoryEntity?>,
    selectedCategory: MutableState<String?>,
    pendingAdultItem: MutableState<CatalogItemEntity?>
) {
    // The pending category is applied before the pending item is opened. Both are then cleared, so
    // a second confirm does nothing.
    pendingAdultCategory.value?.let {
        selectedCategory.value = it.id
    }
    pendingAdultItem.value?.let(onItemClick)
    pendingAdultCategory.value = null
    pendingAdultItem.value = null
}

/**
 * One row of the category pane. Up goes to [previousRequester] and down to [nextRequester] when the
 * pane's key handler leaves the key to focus search.
 */
@Composable
private fun CategoryRow(
    item: CategoryEntity,
    selected: Boolean,
    focused: Boolean,
    requester: FocusRequester,
    previousRequester: FocusRequester,
    nextRequester: FocusRequester,
    onFocusChanged: (Boolean) -> Unit,
    onClick: () -> Unit
) {
    TvFocusableBox(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(44.dp).padding(bottom = 4.dp).onFocusChanged { onFocusChanged(it.isFocused) },
        cornerRadius = 10.dp,
        backgroundColor = if (selected) Color(0xFF241017) else Color.Transparent,
        contentPadding = PaddingValues(horizontal = 12.dp),
        focusRequester = requester,
        focusUp = previousRequester,
        focusDown = nextRequester
    ) { _ ->
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
            UltraText(
                item.name,
                maxLines = 1,
                fontSize = 12,
                color = if (selected) UltraColors.red else UltraColors.text,
                bold = focused || selected
            )
        }
    }
}

/** One poster of the grid; up and left go to the given requesters. */
@Composable
private fun ItemRow(
    item: CatalogItemEntity,
    columns: Int,
    requester: FocusRequester,
    upRequester: FocusRequester,
    leftRequester: FocusRequester,
    onFocused: () -> Unit,
    onClick: () -> Unit
) {
    PosterCard(
        item = item,
        onClick = onClick,
        modifier = Modifier.padding(6.dp).fillMaxWidth(),
        requester = requester,
        focusUp = upRequester,
        focusLeft = leftRequester,
        onFocused = onFocused
    )
}
