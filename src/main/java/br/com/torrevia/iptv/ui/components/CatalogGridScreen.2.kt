/*
 * Holds the state for a D-pad-driven catalog screen: a category list collected from a flow, a
 * revision counter, the selected category, paging flags and pending adult-content prompts. Focus
 * moves for the category list and the item grid go through two DpadFocusQueue instances, and each
 * queue is cancelled when the composable leaves composition. navigateFocus keeps at most one
 * launched focus job alive at a time. Choosing a category goes through the adult-content policy,
 * so a locked adult category is parked instead of being selected.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.DpadNavigation
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

@Composable
fun CatalogGridScreen(
    observeCategories: ((CategoryEntity) -> Boolean) -> Flow<List<CategoryEntity>>,
    catalogRevisionFlow: Flow<Long>,
    adultAccessManager: AdultAccessManager,
) {
    // remember keeps the flow from observeCategories with an accept-all predicate, built once
    // rather than on every recomposition; the list is empty until the flow first emits.
    val allCategories by remember { observeCategories { true } }.collectAsState(initial = emptyList())
    val catalogRevision by catalogRevisionFlow.collectAsState(initial = 0L)
    var selectedCategory by remember { mutableStateOf<String?>(null) }
    var itemsForCategory by remember { mutableStateOf<List<CatalogItemEntity>>(emptyList()) }
    var loadedPage by remember { mutableStateOf(0) }
    var pageLoading by remember { mutableStateOf(false) }
    var pageEndReached by remember { mutableStateOf(false) }
    var pendingAdultCategory by remember { mutableStateOf<CategoryEntity?>(null) }
    var pendingAdultItem by remember { mutableStateOf<CatalogItemEntity?>(null) }
    var loadedCategory by remember { mutableStateOf<String?>(null) }
    var navigationJob by remember { mutableStateOf<Job?>(null) }

    val navigationScope = rememberCoroutineScope()
    val gridState = rememberLazyGridState()
    val categoryListState = rememberLazyListState()
    val categories = allCategories
    // Keyed on the category list, so a new list rebuilds the requesters; with duplicate ids,
    // associate keeps the last one.
    val categoryRequesters = remember(categories) { categories.associate { it.id to FocusRequester() } }
    // Lives across recompositions and is keyed by item key; requestGridFocus looks requesters up
    // here on every attempt.
    val itemRequesterCache = remember { mutableMapOf<String, FocusRequester>() }
    var categoryFocusedIndex by remember { mutableStateOf(0) }

    // Cancels any pending focus move before starting the next one.
    fun navigateFocus(block: suspend () -> Unit) {
        navigationJob?.cancel()
        // The job runs in the composition's scope, so it also stops when the screen leaves
        // composition.
        navigationJob = navigationScope.launch { block() }
    }

    val gridFocusQueue = remember { DpadFocusQueue() }
    DisposableEffect(gridFocusQueue) {
        onDispose { gridFocusQueue.cancel() }
    }

    val categoryFocusQueue = remember { DpadFocusQueue() }
    DisposableEffect(categoryFocusQueue) {
        onDispose { categoryFocusQueue.cancel() }
    }

    // Past the last category the key is consumed; above the first it is passed on.
    fun moveCategory(delta: Int): Boolean {
        // For example, with focus on index 2 and delta -1 the target is 1.
        val target = categoryFocusQueue.currentIndex(categoryFocusedIndex) + delta
        // With 5 categories, moving down from index 4 gives target 5 and returns true; moving up
        // from index 0 gives -1 and returns false.
        if (target !in categories.indices) return delta > 0
        categoryFocusedIndex = target
        categoryFocusQueue.moveTo(target) { index ->
            DpadNavigation.focusListItem(categoryListState, index, categoryRequesters[categories[index].id])
        }
        return true
    }

    fun chooseCategory(category: CategoryEntity) {
        // While access is locked, selectedCategory is left unchanged and the category is held in
        // pendingAdultCategory.
        if (AdultContentPolicy.isAdult(category) && !adultAccessManager.isUnlocked()) {
            pendingAdultCategory = category
        } else {
            selectedCategory = category.id
        }
    }

    // Retries for a few frames while the revealed item composes its focus target.
    suspend fun requestGridFocus(index: Int) {
        // Guards against a stale index after the item list shrinks.
        if (index !in itemsForCategory.indices) return
        val key = itemsForCategory[index].key
        DpadNavigation.revealGridItem(gridState, index)
        val requester = itemRequesterCache[key]
        // runCatching maps a thrown exception to false, so a failed request falls through to the
        // retry loop.
        if (requester != null && runCatching { requester.requestFocus() }.getOrDefault(false)) return
        // After four frames without success the method returns without moving focus.
        repeat(4) {
            withFrameNanos { }
            val retryRequester = itemRequesterCache[key]
            if (retryRequester != null && runCatching { retryRequester.requestFocus() }.getOrDefault(false)) {
                return
            }
        }
    }
}
