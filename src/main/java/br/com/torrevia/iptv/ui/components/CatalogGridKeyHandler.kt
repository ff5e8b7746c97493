/*
 * Turns D-pad presses on the category list into navigation: right moves focus over to the poster
 * grid, and up or down steps through the categories. The handler is a (KeyEvent) -> Boolean
 * function object, so it can be passed wherever a key callback is expected. True consumes the
 * event and false lets other handlers see it. All state it reads or changes is owned by the caller
 * and passed in, so nothing is kept between presses.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.ScreenStateStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class CatalogGridKeyHandler(
    private val itemsForCategory: MutableState<List<CatalogItemEntity>>,
    private val screenState: ScreenStateStore,
    private val route: AppRoute,
    private val gridState: LazyGridState,
    private val itemRequesterCache: MutableMap<String, FocusRequester>,
    private val navigationScope: CoroutineScope,
    private val navigationJob: MutableState<Job?>,
    private val categoryFocusQueue: DpadFocusQueue,
    private val categoryFocusedIndex: IntArray,
    private val categories: List<CategoryEntity>,
    private val categoryListState: LazyListState,
    private val categoryRequesters: MutableMap<String, FocusRequester>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return when {
            // Only key-down is matched, so the matching key-up falls through to false; with no
            // items in the category a right press is also left unconsumed, since there is no
            // poster to move to.
            event.type == KeyEventType.KeyDown &&
                event.key == Key.DirectionRight &&
                itemsForCategory.value.isNotEmpty() -> {
                focusPosters(itemsForCategory, screenState, route, gridState, itemRequesterCache, navigationScope, navigationJob)
                true
            }
            // Whether the press is consumed comes from moveCategory itself, called with step 1 for
            // down and -1 for up.
            event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown ->
                moveCategory(categoryFocusQueue, categoryFocusedIndex, categories, categoryListState, categoryRequesters, 1)
            event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp ->
                moveCategory(categoryFocusQueue, categoryFocusedIndex, categories, categoryListState, categoryRequesters, -1)
            else -> false
        }
    }
}
