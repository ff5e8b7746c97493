/*
 * Shows one catalog type as a TV screen with an optional category pane on the left and a paged
 * poster grid on the right. The selected category, scroll position and focused poster are read
 * from ScreenStateStore on entry and written back as they change, so returning to a route restores
 * the same place. Several LaunchedEffects load rows: one for a virtual list, one for paged
 * category rows up to the saved scroll index, and one that loads the next page as the grid nears
 * its end. D-pad moves go through DpadFocusQueue instances and one shared navigation Job. Adult
 * categories and posters wait behind a PIN dialog until AdultAccessManager is unlocked.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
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
import br.com.torrevia.iptv.ui.theme.UltraColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Holds all screen state in remembered MutableState objects and passes the holders, not their
 * values, to the top-level helpers below, so key handlers and click lambdas read the current list
 * and selection at the moment they run rather than at composition.
 */
@Composable
fun CatalogGridScreen(
    type: String,
    title: String?,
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
    // Starts as an empty list, so the effects keyed on categories return early until the
    // repository emits its first value.
    val allCategories by catalog.categories(type).collectAsState(initial = emptyList())
    // The default filter is wrapped in remember, so its identity stays stable and this filtering
    // is not redone on every recomposition.
    val categories = remember(allCategories, categoryFilter) { allCategories.filter(categoryFilter) }
    // Every change of this revision restarts the category load, the prefetch watcher and the
    // virtual-list load.
    val catalogRevision by catalog.catalogRevision.collectAsState()
    // Seeded from the route's saved selection, which is empty on a first visit; the load effect
    // does nothing while the selection is blank.
    val selectedCategoryState = remember { mutableStateOf(screenState.selectedCategory[route].orEmpty()) }
    var selectedCategory by selectedCategoryState
    // Holds the loaded posters in page order with duplicate keys removed; the load effects replace
    // it, and the grid builders and focus helpers read it.
    val itemsForCategoryState = remember { mutableStateOf<List<CatalogItemEntity>>(emptyList()) }
    var itemsForCategory by itemsForCategoryState
    // loadedPage is the zero-based index of the last page fetched, pageLoading blocks a second
    // fetch while one runs, and pageEndReached stops prefetching once a short or empty page has
    // come back.
    var loadedPage by remember { mutableStateOf(0) }
    var pageLoading by remember { mutableStateOf(false) }
    var pageEndReached by remember { mutableStateOf(false) }
    // A non-null value in either holder shows the PIN dialog; the dialog callbacks clear both.
    val pendingAdultCategory = remember { mutableStateOf<CategoryEntity?>(null) }
    val pendingAdultItem = remember { mutableStateOf<CatalogItemEntity?>(null) }
    // Null until the first load completes, which is how the category effect tells a first restore
    // apart from a later change of category.
    val loadedCategoryState = remember { mutableStateOf<String?>(null) }
    var loadedCategoryId by loadedCategoryState
    val configuration = LocalConfiguration.current
    // Column count comes from the current screen width, so a configuration change reflows the grid
    // and also restarts the prefetch watcher, which depends on the column count.
    val gridColumns = DpadNavigation.posterColumns(configuration.screenWidthDp)
    // For example, a 960 dp wide screen falls in the second range and gets a 210 dp pane.
    val categoryPaneWidth = when {
        configuration.screenWidthDp < 850 -> 180.dp
        configuration.screenWidthDp < 1100 -> 210.dp
        else -> 235.dp
    }
    // The scope belongs to this composition, so focus jobs launched on it are cancelled when the
    // screen leaves.
    val navigationScope = rememberCoroutineScope()
    // Shared by every helper that goes through navigateFocus or the category click, so only the
    // latest focus request stays alive.
    val navigationJob = remember { mutableStateOf<Job?>(null) }
    // A new queue is created for each category and route; the DisposableEffect below cancels the
    // old one, so a move queued for the previous category cannot land on the new grid.
    val itemFocusQueue = remember(selectedCategory, route) { DpadFocusQueue(navigationScope) }
    DisposableEffect(itemFocusQueue) {
        onDispose { itemFocusQueue.cancel() }
    }

    // The grid opens at the saved index and offset, with negative saved values clamped to 0.
    val listState = rememberLazyListState()
    val gridState = rememberLazyGridState(
        screenState.scrollIndex[route]?.coerceAtLeast(0) ?: 0,
        screenState.scrollOffset[route]?.coerceAtLeast(0) ?: 0,
    )
    // Holds the keys whose rating has already been requested; it is recreated when the category
    // changes and cleared after every load, so each poster is asked for at most once per load.
    val categoryRatingRequested = remember(selectedCategory) { mutableSetOf<String>() }

    // Key lists are recomputed only when the underlying lists change, and they are used as effect
    // keys and remember keys below.
    val categoryItemKeys = remember(categories) { categories.map(CategoryEntity::id) }
    val posterItemKeys = remember(itemsForCategory) { itemsForCategory.map(CatalogItemEntity::key) }
    // Prefer the saved focused category, then the saved selected one, then the first category.
    val categoryEntryTarget = remember(categoryItemKeys) {
        // A saved id counts only if that category still exists in the filtered list.
        val focused = screenState.focusedCategory[route]?.takeIf { it in categoryItemKeys }
        val selected = screenState.selectedCategory[route]?.takeIf { it in categoryItemKeys }
        focused ?: selected ?: categoryItemKeys.firstOrNull()
    }
    // The map stays mutable so buildCategoryList can add requesters for rows it composes; it is
    // rebuilt whenever the entry requester or entry target changes.
    val categoryRequesters = remember(categoryItemKeys, contentEntryRequester, categoryEntryTarget) {
        categoryItemKeys.associateWith { FocusRequester() }.toMutableMap()
    }
    // Filled lazily by the grid builders under each poster key and read by requestGridFocus; it is
    // emptied when the category or route changes.
    val posterRequesters = remember(selectedCategory, route) { mutableMapOf<String, FocusRequester>() }
    // Null while the category pane is shown, so no poster takes the content entry requester and
    // entry goes to the pane; without the pane the remembered poster, or else the first one,
    // becomes the entry target.
    val posterEntryTarget = remember(posterItemKeys, showCategoryPane) {
        if (showCategoryPane) null
        else screenState.focusedItem[route]?.takeIf { it in posterItemKeys } ?: posterItemKeys.firstOrNull()
    }
    // A one-element array lets row focus callbacks record the focused index without triggering
    // recomposition; moveCategory reads it as its starting point.
    val categoryFocusedIndex = remember(categoryItemKeys) { intArrayOf(0) }
    val categoryFocusQueue = remember(categoryItemKeys) { DpadFocusQueue(navigationScope) }
    DisposableEffect(categoryFocusQueue) {
        onDispose { categoryFocusQueue.cancel() }
    }

    // Scrolls the category list to the entry target when the keys change, so the row to be focused
    // is composed and its requester is attached.
    LaunchedEffect(categoryItemKeys) {
        val target = categoryEntryTarget ?: return@LaunchedEffect
        val index = categories.indexOfFirst { it.id == target }
        if (index >= 0) listState.scrollToItem(index, 0)
    }

    // Attached to the grid itself; the entry variant of the grid builder also uses it as the left
    // target of column-0 posters when there is no pane.
    val virtualEntryRequester = remember(posterEntryTarget) { FocusRequester() }

    // Fixes the selection whenever the categories change: a selection that is missing, or that is
    // adult while locked, falls back to the first non-adult category, or to the first category
    // when all are adult.
    LaunchedEffect(categories, virtualItems) {
        if (virtualItems != null) return@LaunchedEffect
        if (categories.isEmpty()) return@LaunchedEffect
        val remembered = categories.firstOrNull { it.id == selectedCategory }
        if (remembered == null || (AdultContentPolicy.isAdult(remembered) && !adultAccessManager.isUnlocked())) {
            selectedCategory = categories.firstOrNull { !AdultContentPolicy.isAdult(it) }?.id ?: categories.first().id
        }
        // Keeps the saved focused category valid, so the entry target computed on the next
        // composition points at an existing row.
        if (screenState.focusedCategory[route] !in categories.map(CategoryEntity::id)) {
            screenState.focusedCategory[route] = selectedCategory
        }
    }

    // A virtual item list replaces the paged category load.
    LaunchedEffect(virtualItems, catalogRevision) {
        // Removes duplicate keys from the virtual list and marks the end as reached, because no
        // further pages exist for it.
        val items = virtualItems ?: return@LaunchedEffect
        val deduped = items.distinctBy { it.key }
        itemsForCategory = deduped
        loadedPage = 0
        pageLoading = false
        pageEndReached = true
        categoryRatingRequested.clear()
        // The first item's category becomes the selection and the saved focus, so the pane
        // highlights the category that list starts with; an empty or blank id leaves both
        // unchanged.
        val firstCategory = deduped.firstOrNull()?.categoryId.orEmpty()
        if (firstCategory.isNotBlank()) {
            selectedCategory = firstCategory
            screenState.selectedCategory[route] = firstCategory
            screenState.focusedCategory[route] = firstCategory
        }
        // Clamped to the list: a saved index of 50 with 10 items restores to 9, and an empty list
        // gives lastIndex -1, which is raised to 0.
        val saved = (screenState.scrollIndex[route] ?: 0).coerceIn(0, deduped.lastIndex.coerceAtLeast(0))
        // Restores scroll only on the first load; later revisions keep the user's current
        // position.
        if (loadedCategoryId == null && deduped.isNotEmpty()) gridState.scrollToItem(saved, screenState.scrollOffset[route] ?: 0)
        // A route-specific sentinel that can never equal a real category id, so leaving the
        // virtual mode counts as a category change for the paged load.
        loadedCategoryId = "__virtual__:${route.name}"
    }

    // Loads every page up to the saved scroll position so the grid can be restored there.
    LaunchedEffect(selectedCategory, categories.size, catalogRevision, virtualItems) {
        if (virtualItems != null) return@LaunchedEffect
        if (selectedCategory.isBlank()) return@LaunchedEffect
        // categoryChanged is true only after some other category has already loaded; on the first
        // load it is false, so the saved scroll position is kept.
        val categoryChanged = loadedCategoryId != null && loadedCategoryId != selectedCategory
        val restoringExistingCategory =
            loadedCategoryId == null && screenState.selectedCategory[route] == selectedCategory
        // A change of category starts at the top; otherwise the saved index and offset are kept,
        // with negative values clamped to 0.
        val preservedScrollIndex = if (categoryChanged) 0 else screenState.scrollIndex[route]?.coerceAtLeast(0) ?: 0
        val preservedScrollOffset = if (categoryChanged) 0 else screenState.scrollOffset[route]?.coerceAtLeast(0) ?: 0
        screenState.selectedCategory[route] = selectedCategory
        // For example, a saved index of 450 with 200-row pages gives targetPage 2, so pages 0, 1
        // and 2 (up to 600 rows) are loaded before scrolling.
        val targetPage = preservedScrollIndex / CATALOG_GRID_PAGE_SIZE
        // Both collections are sized for a full run of pages so they do not grow while loading.
        val loaded = ArrayList<CatalogItemEntity>((targetPage + 1) * CATALOG_GRID_PAGE_SIZE)
        val seenKeys = HashSet<String>((targetPage + 1) * CATALOG_GRID_PAGE_SIZE)
        var lastPage = 0
        var reachedEnd = false
        for (page in 0..targetPage) {
            val rows = catalog.page(type, selectedCategory, page, CATALOG_GRID_PAGE_SIZE)
            // An empty page ends the loop and leaves lastPage at the previous page, so the
            // prefetch does not ask for it again.
            if (rows.isEmpty()) {
                reachedEnd = true
                break
            }
            // HashSet.add returns false for a key seen on an earlier page, so the filter drops
            // repeated keys across pages.
            loaded += rows.filter { seenKeys.add(it.key) }
            lastPage = page
            // A page shorter than the page size is the last one; stopping here avoids a request
            // that would only return empty.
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
        // After a change, the saved poster, row, column and scroll are reset and the grid jumps to
        // the top; a failed scroll is ignored.
        if (categoryChanged) {
            screenState.focusedItem.remove(route)
            screenState.rowIndex[route] = 0
            screenState.columnIndex[route] = 0
            screenState.scrollIndex[route] = 0
            screenState.scrollOffset[route] = 0
            runCatching { gridState.scrollToItem(0) }
        } else if ((restoringExistingCategory || loadedCategoryId == selectedCategory) && itemsForCategory.isNotEmpty()) {
            val restoreIndex = preservedScrollIndex.coerceIn(0, itemsForCategory.lastIndex)
            runCatching { gridState.scrollToItem(restoreIndex, preservedScrollOffset) }
        }
        // Stops a run cancelled during the scroll from recording this category as loaded, so the
        // next run still sees the correct previous category.
        ensureActive()
        // Written last, after rows and scroll are in place, so categoryChanged on the next run
        // compares against a category that has finished loading.
        loadedCategoryId = selectedCategory
    }

    // Loads the next page when the last visible item gets near the end of the loaded rows.
    LaunchedEffect(gridState, selectedCategory, catalogRevision, gridColumns, virtualItems) {
        if (virtualItems != null) return@LaunchedEffect
        // Watches only the index of the last visible item; distinctUntilChanged skips layout
        // passes that do not change it.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { lastVisibleIndex ->
                if (pageLoading || pageEndReached || lastVisibleIndex < 0) return@collect
                // Fetches when the last visible index is within three rows of the end: with 200
                // rows and 5 columns the threshold is 185, so index 185 or higher loads page 1.
                if (lastVisibleIndex < itemsForCategory.size - gridColumns * CATALOG_GRID_PREFETCH_ROWS) return@collect
                pageLoading = true
                val nextPage = loadedPage + 1
                val rows = catalog.page(type, selectedCategory, nextPage, CATALOG_GRID_PAGE_SIZE)
                // Keys already loaded are skipped, so overlapping pages do not add duplicate
                // posters.
                val knownKeys = itemsForCategory.mapTo(HashSet()) { it.key }
                itemsForCategory = itemsForCategory + rows.filter { knownKeys.add(it.key) }
                loadedPage = nextPage
                // A short page marks the end, and no further requests are made for this category.
                pageEndReached = rows.size < CATALOG_GRID_PAGE_SIZE
                pageLoading = false
            }
    }

    // Writes every scroll change to the store, which both load effects and the initial grid state
    // read back.
    LaunchedEffect(gridState, route) {
        snapshotFlow { gridState.firstVisibleItemIndex to gridState.firstVisibleItemScrollOffset }
            .distinctUntilChanged()
            .collect { (index, offset) ->
                screenState.scrollIndex[route] = index
                screenState.scrollOffset[route] = offset
            }
    }

    // Moves focus back to the poster named by restoreFocusKey.
    LaunchedEffect(posterItemKeys, selectedCategory, restoreFocusKey) {
        // Reruns when the poster keys change, so focus is restored as soon as a page containing
        // the key has loaded; a key that is not loaded is ignored.
        val target = restoreFocusKey ?: return@LaunchedEffect
        val index = itemsForCategory.indexOfFirst { it.key == target }
        if (index >= 0) requestGridFocus(gridState, posterRequesters, itemsForCategoryState, index)
    }

    // Requests ratings for visible movie and series posters whose rating is missing or malformed.
    LaunchedEffect(selectedCategory, type, posterItemKeys, virtualItems != null) {
        // Virtual lists and types other than movie and series are skipped, as is an empty grid.
        if (virtualItems != null) return@LaunchedEffect
        if (type != "movie" && type != "series") return@LaunchedEffect
        if (itemsForCategory.isEmpty()) return@LaunchedEffect
        // collectLatest cancels a refresh still running when the visible set changes; the keys it
        // had taken stay in the requested set.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.map { it.index } }
            .distinctUntilChanged()
            .collectLatest { visibleIndexes ->
                val pending = visibleIndexes
                    .mapNotNull { itemsForCategory.getOrNull(it) }
                    .filter { !CATALOG_RATING_PATTERN.matches(it.rating) && categoryRatingRequested.add(it.key) }
                // For example, ratings such as "7.5" or "10" are left alone, while "" or "7.55" is
                // requested once for that poster.
                if (pending.isNotEmpty()) catalog.refreshRatings(pending)
            }
    }

    // The category pane (when shown) beside the poster grid, and the PIN prompt while an adult
    // category or poster waits for it.
    @Composable
    fun CatalogContentLayout() {
        // Without a top navigation, up from the first category or poster row is left to the
        // default focus search.
        val upTarget = topNavRequester ?: FocusRequester.Default
        // The pane and the grid share one row; the grid takes all width left after the fixed pane
        // and spacer.
        Row(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 14.dp)) {
            // Without the pane, left from the first column uses the grid's own entry requester
            // instead of a category row.
            if (showCategoryPane) {
                Column(Modifier.width(categoryPaneWidth).fillMaxHeight()) {
                    UltraText("CATEGORIAS", size = 11, color = UltraColors.muted, bold = true)
                    Spacer(Modifier.height(8.dp))
                    // Entering the pane lands on the entry category; the key handler steps the
                    // categories and sends Right to the posters.
                    LazyColumn(
                        modifier = Modifier
                            .then(contentEntryRequester?.let { Modifier.focusRequester(it) } ?: Modifier)
                            .focusRestorer(categoryEntryTarget?.let { categoryRequesters[it] } ?: FocusRequester.Default)
                            .focusGroup()
                            .onPreviewKeyEvent(
                                CatalogGridKeyHandler(
                                    itemsForCategoryState, screenState, route, gridState, posterRequesters,
                                    navigationScope, navigationJob, categoryFocusQueue, categoryFocusedIndex,
                                    categories, listState, categoryRequesters,
                                )
                            ),
                        state = listState,
                    ) {
                        // Rows get their requesters from the shared map, so the grid and the key
                        // handler can focus any composed category by id.
                        buildCategoryList(
                            categories, categoryRequesters, upTarget, screenState, route, navigationScope, gridState,
                            posterRequesters, adultAccessManager, categoryFocusedIndex, selectedCategoryState,
                            itemsForCategoryState, navigationJob, pendingAdultCategory,
                        )
                    }
                }
                Spacer(Modifier.width(18.dp))
            }
            // The weight leaves the grid the width not used by the pane.
            Column(Modifier.weight(1f).fillMaxHeight()) {
                if (!title.isNullOrBlank()) {
                    UltraText(title, size = 22, bold = true)
                    Spacer(Modifier.height(10.dp))
                }
                // The grid requester lets the grid itself take focus, and focusRestorer brings
                // focus back to the last focused poster when it re-enters.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(gridColumns),
                    modifier = Modifier
                        .fillMaxSize()
                        .focusRequester(virtualEntryRequester)
                        .focusRestorer()
                        .focusGroup()
                        .onPreviewKeyEvent { event ->
                            // D-pad moves between posters go through the grid's focus queue, from
                            // the poster last focused on this route.
                            val index = itemsForCategory.indexOfFirst { it.key == screenState.focusedItem[route] }
                            // Only key-down events are handled, and only once a focused poster is
                            // recorded for this route; otherwise the key goes to the default focus
                            // search.
                            if (event.type != KeyEventType.KeyDown || index < 0) return@onPreviewKeyEvent false
                            // Each arrow becomes one step along a single axis; any other key
                            // passes through.
                            val (horizontal, vertical) = when (event.key) {
                                Key.DirectionUp -> 0 to -1
                                Key.DirectionDown -> 0 to 1
                                Key.DirectionLeft -> -1 to 0
                                Key.DirectionRight -> 1 to 0
                                else -> return@onPreviewKeyEvent false
                            }
                            // movePoster returns true on every path, so every arrow press handled
                            // here is consumed, including right from the last column.
                            movePoster(
                                itemFocusQueue, gridColumns, topNavRequester, showCategoryPane, categories,
                                itemsForCategoryState, gridState, posterRequesters, selectedCategoryState, listState,
                                categoryRequesters, navigationScope, navigationJob, index, horizontal, vertical,
                            )
                        },
                    state = gridState,
                ) {
                    // With an entry requester the entry variant is used, so the requester is
                    // attached to a poster; otherwise every poster uses its cached requester.
                    if (contentEntryRequester != null) {
                        buildItemGridWithEntry(
                            itemsForCategoryState, gridColumns, showCategoryPane, posterEntryTarget, contentEntryRequester,
                            virtualEntryRequester, posterRequesters, screenState, route, categories, adultAccessManager,
                            onItemClick, itemFocusQueue, gridState, upTarget, navigationScope, listState,
                            categoryRequesters, pendingAdultItem, selectedCategoryState, navigationJob,
                        )
                    } else {
                        buildItemGrid(
                            itemsForCategoryState, gridColumns, posterRequesters, screenState, route, categories,
                            adultAccessManager, onItemClick, itemFocusQueue, gridState, upTarget, showCategoryPane,
                            navigationScope, listState, categoryRequesters, pendingAdultItem, selectedCategoryState,
                            navigationJob,
                        )
                    }
                }
            }
        }
        // Shown while a category or a poster waits for the PIN; cancelling clears both, and
        // unlocking applies the pending choice.
        if (pendingAdultCategory.value != null || pendingAdultItem.value != null) {
            AdultPinDialog(
                adultAccessManager,
                onDismiss = { clearPendingAdult(pendingAdultCategory, pendingAdultItem) },
                onUnlocked = { confirmPendingAdult(onItemClick, pendingAdultCategory, selectedCategoryState, pendingAdultItem) },
            )
        }
    }

    // The background URL defaults to an empty string when null.
    ScreenBackground(backgroundUrl.orEmpty(), overlayColor = Color.Transparent) {
        CatalogContentLayout()
    }
}

/**
 * The number of grid rows before the end at which the next page is fetched.
 */
private const val CATALOG_GRID_PREFETCH_ROWS = 3

/**
 * Rows per page for each repository request; it also sets the capacity of the restore buffers.
 */
private const val CATALOG_GRID_PAGE_SIZE = 200

// Accepts ratings from 0 to 10 with at most one decimal place.
internal val CATALOG_RATING_PATTERN = Regex("""^(?:10(?:\.0)?|[0-9](?:\.[0-9])?)$""")

// Cancels any pending focus move before starting the next one.
internal fun navigateFocus(navigationScope: CoroutineScope, navigationJob: MutableState<Job?>, block: suspend () -> Unit) {
    // Cancelling first means a fast series of presses runs only the latest focus move.
    navigationJob.value?.cancel()
    navigationJob.value = navigationScope.launch { block() }
}

// Past the last category the key is consumed; above the first it is passed on.
internal fun moveCategory(
    categoryFocusQueue: DpadFocusQueue,
    categoryFocusedIndex: IntArray,
    categories: List<CategoryEntity>,
    categoryListState: LazyListState,
    categoryRequesters: Map<String, FocusRequester>,
    delta: Int,
): Boolean {
    // The move starts from the index the queue reports for the last focused row, then steps by
    // delta.
    val target = categoryFocusQueue.currentIndex(categoryFocusedIndex[0]) + delta
    // For example, with 10 categories a move down from index 9 gives 10, which is out of range and
    // returns true.
    if (target !in categories.indices) return delta > 0
    // The queue runs the scroll and focus for the target row; a row without a requester in the map
    // gets null.
    categoryFocusQueue.moveTo(target) { index ->
        DpadNavigation.focusListItem(categoryListState, index, categoryRequesters[categories[index].id])
    }
    return true
}

// Retries for a few frames while the revealed item composes its focus target.
internal suspend fun requestGridFocus(
    gridState: LazyGridState,
    itemRequesterCache: Map<String, FocusRequester>,
    itemsForCategory: MutableState<List<CatalogItemEntity>>,
    index: Int,
) {
    // An index outside the loaded list does nothing.
    if (index !in itemsForCategory.value.indices) return
    // The key is read before revealing, so the lookups below follow the same poster.
    val key = itemsForCategory.value[index].key
    // Reveals the item first, so a poster that is scrolled off screen gets composed and its
    // requester is registered.
    DpadNavigation.revealGridItem(gridState, index)
    val requester = itemRequesterCache[key]
    // Exceptions from focus requests count as failure, so a requester not yet attached does not
    // end the coroutine.
    if (requester != null && runCatching { requester.requestFocus() }.getOrDefault(false)) return
    // Waits one frame per attempt, up to four times, and reads the cache again each time, because
    // the composing poster adds its requester through getOrPut; after that it gives up quietly.
    repeat(4) {
        withFrameNanos { }
        val retryRequester = itemRequesterCache[key]
        if (retryRequester != null && runCatching { retryRequester.requestFocus() }.getOrDefault(false)) {
            return
        }
    }
}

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
    // The column is derived from the index: with 5 columns, index 7 is column 2, so left targets 6
    // and right targets 8 if 8 exists.
    val current = gridFocusQueue.currentIndex(index)
    val column = current % gridColumns
    val target = when {
        // Vertical moves delegate to DpadNavigation.verticalTarget with the item count and column
        // count; a null result falls through to the exits below.
        vertical != 0 -> DpadNavigation.verticalTarget(current, itemsForCategory.value.size, gridColumns, vertical)
        horizontal < 0 && column > 0 -> current - 1
        // Right stops at the last column and at the last item, so no move leaves the row or goes
        // past the end.
        horizontal > 0 && column < gridColumns - 1 && current < itemsForCategory.value.lastIndex -> current + 1
        else -> null
    }
    // The queue moves focus by revealing the target poster and then requesting its focus.
    if (target != null) {
        gridFocusQueue.moveTo(target) {
            requestGridFocus(gridState, itemRequesterCache, itemsForCategory, it)
        }
    } else if (vertical < 0 && current < gridColumns && topNavRequester != null) {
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
    // True on every path, so the key is consumed even when no move happens.
    return true
}

/**
 * Focuses the selected category row through navigateFocus, using index 0 if the selection is not
 * found; with no categories it does nothing.
 */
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
internal fun focusPosters(
    itemsForCategory: MutableState<List<CatalogItemEntity>>,
    screenState: ScreenStateStore,
    route: AppRoute,
    gridState: LazyGridState,
    itemRequesterCache: MutableMap<String, FocusRequester>,
    navigationScope: CoroutineScope,
    navigationJob: MutableState<Job?>
) {
    // Uses the saved poster key for this route, or index 0 if that key is not loaded; with no
    // posters it does nothing.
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

/**
 * Rows are keyed by category key, while requesters and the saved focus use category id.
 */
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
    selectedCategory: MutableState<String>,
    itemsForCategory: MutableState<List<CatalogItemEntity>>,
    navigationJob: MutableState<Job?>,
    pendingAdultCategory: MutableState<CategoryEntity?>
) {
    // getOrPut reuses a requester the map already holds, so a row composed again keeps the
    // requester other code may be targeting.
    itemsIndexed(
        categories,
        key = { _, category -> category.key }
    ) { index, category ->

        val requester = categoryRequesters.getOrPut(category.id) {
            FocusRequester()
        }

        // Remembered per row, so the focus flag stays with its category as the list scrolls.
        var focused by remember {
            mutableStateOf(false)
        }
        CategoryRow(
            item = category,
            selected = category.id == selectedCategory.value,
            focused = focused,
            requester = requester,
            adultAccessManager = adultAccessManager,
            selectedCategory = selectedCategory,
            previousRequester = topNavRequester,
            nextRequester = if (index < categories.lastIndex) {
                categoryRequesters.getOrPut(categories[index + 1].id) { FocusRequester() }
            } else {
                requester
            },
            onFocusChanged = {
                focused = it
                if (focused) {
                    // The stored index is the starting point for moveCategory, and the saved id
                    // becomes the pane's entry target next time.
                    categoryFocusedIndex[0] = index
                    screenState.focusedCategory[route] = category.id
                }
            },
            onClick = {
                if (AdultContentPolicy.isAdult(category) && !adultAccessManager.isUnlocked()) {
                    // Selection waits until the adult-content check is confirmed
                    pendingAdultCategory.value = category
                } else {
                    // Selecting a category cancels any pending focus move, then sets the selection
                    // and scrolls the grid to the top in one job.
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

/**
 * Reads the list once per build; each poster takes its cached requester or creates one through
 * getOrPut.
 */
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
    selectedCategory: MutableState<String>,
    navigationJob: MutableState<Job?>
) {

    // Taken at build time; click and focus helpers read the holder again, so they see later pages
    // too.
    val catalogItemsSnapshot = itemsForCategory.value

    itemsIndexed(
        catalogItemsSnapshot,
        key = { _, item -> item.key }
    ) { index, item ->

        val requester = itemRequesterCache.getOrPut(item.key) { FocusRequester() }

        // First-row posters send up to the top navigation, and column-0 posters send left to the
        // selected category; for example, with 5 columns index 10 is column 0. After either click
        // branch, the click also queues focus back onto the clicked poster.
        ItemRow(
            item = item,
            columns = gridColumns,
            requester = requester,
            upRequester = if (index < gridColumns) topNavRequester else requester,
            leftRequester = if (showCategoryPane && index % gridColumns == 0) {
                // If the selected category has no requester yet, left stays on the poster.
                selectedCategory.value.let { categoryRequesters[it] } ?: requester
            } else {
                requester
            },
            onFocused = {
                screenState.focusedItem[route] = item.key
            },
            onClick = {

                if (AdultContentPolicy.isAdult(item, categories.find { it.id == item.categoryId }?.name.orEmpty()) && !adultAccessManager.isUnlocked()) {

                    pendingAdultItem.value = item

                } else {

                    onItemClick(item)
                }

                gridFocusQueue.moveTo(index) { requestGridFocus(gridState, itemRequesterCache, itemsForCategory, it) }

            }
        )
    }
}

/**
 * Builds the same posters, but the entry poster takes contentEntryRequester, so focus coming into
 * the content lands on it.
 */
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
    selectedCategory: MutableState<String>,
    navigationJob: MutableState<Job?>
) {

    // Taken at build time, as in buildItemGrid.
    val catalogItemsSnapshot = itemsForCategory.value

    itemsIndexed(
        catalogItemsSnapshot,
        key = { _, item -> item.key }
    ) { index, item ->

        // The entry item takes the requester used to move focus into the grid
        val requester = if (item.key == entryItemKey) {
            // The entry item uses this requester, and the cache holds it under the entry item's
            // key.
            contentEntryRequester.also { itemRequesterCache[item.key] = it }
        } else {
            // Refuses a cached contentEntryRequester, so after the entry target moves, the former
            // entry poster gets a new requester of its own.
            itemRequesterCache[item.key]?.takeIf { it !== contentEntryRequester }
                ?: FocusRequester().also { itemRequesterCache[item.key] = it }
        }

        ItemRow(
            item = item,
            columns = gridColumns,
            requester = requester,
            upRequester = if (index < gridColumns) topNavRequester else requester,
            leftRequester = when {
                // Left moves within the row; from column 0 it goes to the selected category when
                // the pane is shown, or else to the grid's own requester.
                index % gridColumns != 0 -> requester
                showCategoryPane -> selectedCategory.value.let { categoryRequesters[it] } ?: requester
                else -> virtualEntryRequester
            },
            onFocused = {
                screenState.focusedItem[route] = item.key
            },
            onClick = {
                if (AdultContentPolicy.isAdult(item, categories.find { it.id == item.categoryId }?.name.orEmpty()) && !adultAccessManager.isUnlocked()) {

                    pendingAdultItem.value = item

                } else {

                    onItemClick(item)

                }
            }
        )
    }
}

/**
 * Cancels both pending choices, which hides the PIN dialog.
 */
internal fun clearPendingAdult(
    pendingAdultCategory: MutableState<CategoryEntity?>,
    pendingAdultItem: MutableState<CatalogItemEntity?>
) {
    pendingAdultCategory.value = null
    pendingAdultItem.value = null
}

/**
 * Runs after a successful unlock: a pending category becomes the selection and a pending poster is
 * opened, then both holders are cleared.
 */
internal fun confirmPendingAdult(
    onItemClick: (CatalogItemEntity) -> Unit,
    pendingAdultCategory: MutableState<CategoryEntity?>,
    selectedCategory: MutableState<String>,
    pendingAdultItem: MutableState<CatalogItemEntity?>
) {
    // Setting the selection restarts the category load effect for the newly unlocked category.
    pendingAdultCategory.value?.let {
        selectedCategory.value = it.id
    }
    pendingAdultItem.value?.let(onItemClick)
    // Cleared after the callbacks, so the dialog closes once the pending choice has been applied.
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
    adultAccessManager: AdultAccessManager,
    selectedCategory: MutableState<String>,
    previousRequester: FocusRequester,
    nextRequester: FocusRequester,
    onFocusChanged: (Boolean) -> Unit,
    onClick: () -> Unit
) {
    // A selected row gets a tinted background whether or not it has focus; the content is built by
    // CategoryItemContent and called with the box scope and the row's focus flag.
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
        CategoryItemContent(AdultContentPolicy.isAdult(item), adultAccessManager, item, selectedCategory)(this, focused)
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
    // Fills the cell width inside a 6 dp margin and passes the up and left targets on to the card.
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
