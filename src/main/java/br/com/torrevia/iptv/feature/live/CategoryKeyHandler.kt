/*
 * Turns key presses on the category area into focus moves. The factory wraps its arguments in a
 * handler object. On a Left key-down, when the list has at least one category, the handler passes
 * all its state, including the shared focusMoveJob, to focusCategories and reports the event as
 * consumed. Every other key and every key-up returns false, so those events keep propagating.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import br.com.torrevia.iptv.core.database.CategoryEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Returns the handler typed as a plain (KeyEvent) -> Boolean, so callers can attach it as a
 * key-event callback without seeing the class.
 */
private fun categoryKeyHandler(
    categories: List<CategoryEntity>,
    selectedCategory: MutableState<String?>,
    categoryListState: LazyListState,
    categoryRequesters: Map<String, FocusRequester>,
    navigationScope: CoroutineScope,
    focusMoveJob: MutableState<Job?>
): (KeyEvent) -> Boolean = CategoryKeyHandler(
    categories = categories,
    selectedCategory = selectedCategory,
    categoryListState = categoryListState,
    categoryRequesters = categoryRequesters,
    navigationScope = navigationScope,
    focusMoveJob = focusMoveJob
)

private class CategoryKeyHandler(
    private val categories: List<CategoryEntity>,
    private val selectedCategory: MutableState<String?>,
    private val categoryListState: LazyListState,
    private val categoryRequesters: Map<String, FocusRequester>,
    private val navigationScope: CoroutineScope,
    private val focusMoveJob: MutableState<Job?>
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Only key-down is handled, so the release of the same Left press is not consumed here.
        if (keyEvent.type != KeyEventType.KeyDown) return false
        return when {
            // With an empty list there is nothing to focus, so Left falls through to false instead
            // of being swallowed.
            keyEvent.key == Key.DirectionLeft && categories.isNotEmpty() -> {
                focusCategories(categories, selectedCategory, categoryListState, categoryRequesters, navigationScope, focusMoveJob)
                true
            }
            else -> false
        }
    }
}
