package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.DpadNavigation
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun CatalogGridScreen(
    type: String,
    title: String,
    route: AppRoute,
    catalog: CatalogRepository,
    screenState: ScreenStateStore,
    adultAccessManager: AdultAccessManager,
    backgroundUrl: String? = "",
    restoreFocusKey: String? = null,
    topNavRequester: FocusRequester? = null,
    contentEntryRequester: FocusRequester? = null,
    categoryFilter: (CategoryEntity) -> Boolean = remember { { category: CategoryEntity -> !AdultContentPolicy.isAdult(category) } },
    virtualItems: List<CatalogItemEntity>? = null,
    showCategoryPane: Boolean = true,
    onItemClick: (CatalogItemEntity) -> Unit,
) {
    val allCategories by catalog.categories(type).collectAsState(initial = emptyList())
    val categories = remember(allCategories, categoryFilter) { allCategories.filter(categoryFilter) }
    val catalogRevision by catalog.catalogRevision.collectAsState()
    var selectedCategory by remember { mutableStateOf(screenState.selectedCategory[route].orEmpty()) }
    var itemsForCategory by remember { mutableStateOf<List<CatalogItemEntity>>(emptyList()) }
    var loadedPage by remember { mutableStateOf(0) }
    var pageLoading by remember { mutableStateOf(false) }
    var pageEndReached by remember { mutableStateOf(false) }
    var pendingAdultCategoryId by remember { mutableStateOf<String?>(null) }
    var pendingAdultItemKey by remember { mutableStateOf<String?>(null) }
    val loadedCategoryState = remember { mutableStateOf<String?>(null) }
    var loadedCategoryId by loadedCategoryState
    val configuration = LocalConfiguration.current
    val gridColumns = DpadNavigation.posterColumns(configuration.screenWidthDp)
    val categoryPaneWidth = when {
        configuration.screenWidthDp < 850 -> 180.dp
        configuration.screenWidthDp < 1100 -> 210.dp
        else -> 235.dp
    }
    val navigationScope = rememberCoroutineScope()
    var navigationJob by remember { mutableStateOf<Job?>(null) }
    // A fresh queue per category and route; the disposed one is cleared so queued focus moves do
    // not reach old posters.
    val itemFocusQueue = remember(selectedCategory, route) { DpadFocusQueue(navigationScope) }
    DisposableEffect(itemFocusQueue) {
        onDispose { itemFocusQueue.clear() }
    }

    val listState = rememberLazyListState()
    val gridState = rememberLazyGridState(
        screenState.scrollIndex[route]?.coerceAtLeast(0) ?: 0,
        screenState.scrollOffset[route]?.coerceAtLeast(0) ?: 0,
    )
    // Recreated per category so ratings are requested again after switching.
    val categoryRatingRequested = remember(selectedCategory) { mutableSetOf<String>() }

    val categoryItemKeys = remember(categories) { categories.map(CategoryEntity::id) }
    val posterItemKeys = remember(itemsForCategory) { itemsForCategory.map(CatalogItemEntity::key) }
    // Prefer the saved focused category, then the saved selected one, then the first category.
    val categoryEntryTarget = remember(categoryItemKeys) {
        val focused = screenState.focusedCategory[route]?.takeIf { it in categoryItemKeys }
        val selected = screenState.selectedCategory[route]?.takeIf { it in categoryItemKeys }
        focused ?: selected ?: categoryItemKeys.firstOrNull()
    }
    val categoryRequesters = remember(categoryItemKeys, contentEntryRequester, categoryEntryTarget) {
        categoryItemKeys.associateWith { FocusRequester() }
    }
    val posterRequesters = remember(selectedCategory, route) { mutableMapOf<String, FocusRequester>() }
    val posterEntryTarget = remember(posterItemKeys, showCategoryPane) {
        // With the category pane shown, entry focus goes to the categories instead of a poster.
        if (showCategoryPane) null
        else screenState.focusedItem[route]?.takeIf { it in posterItemKeys } ?: posterItemKeys.firstOrNull()
    }
    // A plain array holds the index without triggering recomposition; it restarts at 0 when the
    // category keys change.
    val categoryFocusedIndex = remember(categoryItemKeys) { intArrayOf(0) }
    val categoryFocusQueue = remember(categoryItemKeys) { DpadFocusQueue(navigationScope) }
    DisposableEffect(categoryFocusQueue) {
        onDispose { categoryFocusQueue.clear() }
    }

    LaunchedEffect(categoryItemKeys) {
        val target = categoryEntryTarget ?: return@LaunchedEffect
        val index = categories.indexOfFirst { it.id == target }
        if (index >= 0) listState.scrollToItem(index, 0)
    }

    val virtualEntryRequester = remember(posterEntryTarget) { FocusRequester() }

    LaunchedEffect(categories, virtualItems) {
        if (virtualItems != null) return@LaunchedEffect
        if (categories.isEmpty()) return@LaunchedEffect
        val remembered = categories.firstOrNull { it.id == selectedCategory }
        // An adult category is kept only while unlocked; otherwise the first non-adult category is
        // used, or the first category if all are adult.
        if (remembered == null || (AdultContentPolicy.isAdult(remembered) && !adultAccessManager.isUnlocked())) {
            selectedCategory = categories.firstOrNull { !AdultContentPolicy.isAdult(it) }?.id ?: categories.first().id
        }
        // Resets a stale saved focus that no longer names a listed category.
        if (screenState.focusedCategory[route] !in categories.map(CategoryEntity::id)) {
            screenState.focusedCategory[route] = selectedCategory
        }
    }

    // A virtual item list replaces the paged category load.
    LaunchedEffect(virtualItems, catalogRevision) {
        val items = virtualItems ?: return@LaunchedEffect
        val deduped = items.distinctBy { it.key }
        itemsForCategory = deduped
        loadedPage = 0
        pageLoading = false
        pageEndReached = true
        categoryRatingRequested.clear()
        // The first item's category becomes the selection; a blank id leaves it unchanged.
        val firstCategory = deduped.firstOrNull()?.categoryId.orEmpty()
        if (firstCategory.isNotBlank()) {
            selectedCategory = firstCategory
            screenState.selectedCategory[route] = firstCategory
            screenState.focusedCategory[route] = firstCategory
        }
        // lastIndex is -1 on an empty list; coerceAtLeast(0) keeps the clamp range valid.
        val saved = (screenState.scrollIndex[route] ?: 0).coerceIn(0, deduped.lastIndex.coerceAtLeast(0))
        // Only the first load scrolls, so a catalogRevision update does not jump the grid.
        if (loadedCategoryId == null && deduped.isNotEmpty()) gridState.scrollToItem(saved, screenState.scrollOffset[route] ?: 0)
        // Non-null afterwards, so a later virtual update skips the initial scroll; a following
        // paged load compares selectedCategory against this marker.
        loadedCategoryId = "__virtual__:${route.name}"
    }

    // Loads every page up to the saved scroll position so the grid can be restored there.
    LaunchedEffect(selectedCategory, categories.size, catalogRevision, virtualItems) {
        if (virtualItems != null) return@LaunchedEffect
        if (selectedCategory.isBlank()) return@LaunchedEffect
        // A first load (loadedCategoryId still null) never counts as a change, so the saved scroll
        // position survives returning to this screen.
        val categoryChanged = loadedCategoryId != null && loadedCategoryId != selectedCategory
        val restoringExistingCategory =
            loadedCategoryId == null && screenState.selectedCategory[route] == selectedCategory
        val preservedScrollIndex = if (categoryChanged) 0 else screenState.scrollIndex[route]?.coerceAtLeast(0) ?: 0
        val preservedScrollOffset = if (categoryChanged) 0 else screenState.scrollOffset[route]?.coerceAtLeast(0) ?: 0
        screenState.selectedCategory[route] = selectedCategory
        // The saved scroll index picks how many pages to load at once, e.g. index 450 / 200 gives
        // page 2, so pages 0 to 2 (up to 600 rows) load before the scroll is restored.
        val targetPage = preservedScrollIndex / CATALOG_GRID_PAGE_SIZE
        val loaded = ArrayList<CatalogItemEntity>((targetPage + 1) * CATALOG_GRID_PAGE_SIZE)
        val seenKeys = HashSet<String>((targetPage + 1) * CATALOG_GRID_PAGE_SIZE)
        var lastPage = 0
        var reachedEnd = false
        for (page in 0..targetPage) {
            val rows = catalog.page(type, selectedCategory, page, CATALOG_GRID_PAGE_SIZE)
            if (rows.isEmpty()) {
                reachedEnd = true
                break
            }
            // HashSet.add returns false for a key already seen, so a key repeated across pages
            // keeps only its first row.
            loaded += rows.filter { seenKeys.add(it.key) }
            lastPage = page
            // A short page means no further rows, which saves an extra request that would come
            // back empty.
            if (rows.size < CATALOG_GRID_PAGE_SIZE) {
                reachedEnd = true
                break
            }
        }
        itemsForCategory = loaded
        loadedPage = lastPage
        pageEndReached = reachedEnd
        pageLoading = false
        categoryRatingRequested.clear()
        // A new category starts at the top, so its saved focus and position are discarded.
        if (categoryChanged) {
            screenState.focusedItem.remove(route)
            screenState.rowIndex[route] = 0
            screenState.columnIndex[route] = 0
            screenState.scrollIndex[route] = 0
            screenState.scrollOffset[route] = 0
            runCatching { gridState.scrollToItem(0) }
        } else if ((restoringExistingCategory || loadedCategoryId == selectedCategory) && itemsForCategory.isNotEmpty()) {
            // The saved index can exceed the loaded rows if the category shrank, e.g. saved 450
            // with 300 rows scrolls to 299.
            val restoreIndex = preservedScrollIndex.coerceIn(0, itemsForCategory.lastIndex)
            runCatching { gridState.scrollToItem(restoreIndex, preservedScrollOffset) }
        }
        loadedCategoryId = selectedCategory
    }

    // Loads the next page when the last visible item gets near the end of the loaded rows.
    LaunchedEffect(gridState, selectedCategory, catalogRevision, gridColumns, virtualItems) {
        if (virtualItems != null) return@LaunchedEffect
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { lastVisibleIndex ->
                if (pageLoading || pageEndReached || lastVisibleIndex < 0) return@collect
                // Prefetch starts when the last visible index is within gridColumns * 3 items of
                // the end, e.g. 200 items and 5 columns load the next page once index 185 is
                // visible.
                if (lastVisibleIndex < itemsForCategory.size - gridColumns * CATALOG_GRID_PREFETCH_ROWS) return@collect
                // Set before the suspending page call so further scroll emissions return early
                // instead of requesting the same page twice.
                pageLoading = true
                val nextPage = loadedPage + 1
                val rows = catalog.page(type, selectedCategory, nextPage, CATALOG_GRID_PAGE_SIZE)
                val knownKeys = itemsForCategory.mapTo(HashSet()) { it.key }
                itemsForCategory = itemsForCategory + rows.filter { knownKeys.add(it.key) }
                loadedPage = nextPage
                pageEndReached = rows.size < CATALOG_GRID_PAGE_SIZE
                pageLoading = false
            }
    }

    LaunchedEffect(gridState, route) {
        // Persists the scroll position per route, which the grid state above reads back with
        // negatives clamped to 0.
        snapshotFlow { gridState.firstVisibleItemIndex to gridState.firstVisibleItemScrollOffset }
            .distinctUntilChanged()
            .collect { (index, offset) ->
                screenState.scrollIndex[route] = index
                screenState.scrollOffset[route] = offset
            }
    }

    // Moves focus back to the poster named by restoreFocusKey.
    LaunchedEffect(posterItemKeys, selectedCategory, restoreFocusKey) {
        val target = restoreFocusKey ?: return@LaunchedEffect
        val index = itemsForCategory.indexOfFirst { it.key == target }
        if (index >= 0) requestGridFocus(gridState, posterRequesters, itemsForCategory, index)
    }

    // Requests ratings for visible movie and series posters whose rating is missing or malformed.
    LaunchedEffect(selectedCategory, type, posterItemKeys, virtualItems != null) {
        if (virtualItems != null) return@LaunchedEffect
        if (type != "movie" && type != "series") return@LaunchedEffect
        if (itemsForCategory.isEmpty()) return@LaunchedEffect
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.map { it.index } }
            .distinctUntilChanged()
            .collectLatest { visibleIndexes ->
                val pending = visibleIndexes
                    .mapNotNull { itemsForCategory.getOrNull(it) }
                    .filter { !CATALOG_RATING_PATTERN.matches(it.rating.orEmpty()) && categoryRatingRequested.add(it.key) }
                if (pending.isNotEmpty()) catalog.refreshRatings(pending)
            }
    }

    ScreenBackground(backgroundUrl, overlayColor = Color.Transparent) {
        CatalogContentLayout()
    }
}

private const val CATALOG_GRID_PREFETCH_ROWS = 3

private const val CATALOG_GRID_PAGE_SIZE = 200

// Accepts ratings from 0 to 10 with at most one decimal place.
private val CATALOG_RATING_PATTERN = Regex("""^(?:10(?:\.0)?|[0-9](?:\.[0-9])?)$""")
