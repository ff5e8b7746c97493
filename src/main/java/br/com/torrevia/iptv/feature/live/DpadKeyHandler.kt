/*
 * Handles D-pad key presses on the category list. A Right press hands focus to the channel list
 * through focusChannels, but only when channels are loaded. Down and Up move the category focus
 * one step through moveCategory. The instance is itself a (KeyEvent) -> Boolean, so it can be
 * passed wherever a key-event lambda is expected. The state holders, requester maps, focus queue
 * and index array are passed unchanged to those two helpers.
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
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Classe dedicada para gerenciar eventos de teclas D-pad (direcionais) na lista de categorias.
 */
internal class DpadKeyHandler(
    private val channelsState: MutableState<List<CatalogItemEntity>>,
    private val selectedChannelState: MutableState<CatalogItemEntity?>,
    private val channelListState: LazyListState,
    private val channelRequesters: MutableMap<String, FocusRequester>,
    private val navigationScope: CoroutineScope,
    private val focusMoveJobState: MutableState<Job?>,
    private val categoryFocusQueue: DpadFocusQueue,
    private val categoryFocusedIndex: IntArray,
    private val categories: List<CategoryEntity>,
    private val categoryListState: LazyListState,
    private val categoryRequesters: MutableMap<String, FocusRequester>,
) : (KeyEvent) -> Boolean {
    /**
     * Returning true consumes the event. Returning false lets the event continue to other
     * handlers.
     */
    override operator fun invoke(keyEvent: KeyEvent): Boolean {
        return when {
            // Only KeyDown is matched, so the paired KeyUp falls through to false. A Right press
            // with an empty channel list is also left unconsumed.
            keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.DirectionRight && channelsState.value.isNotEmpty() -> {
                // The key is reported as handled even if focusChannels does not move focus.
                navigationScope.focusChannels(channelsState, selectedChannelState, channelListState, channelRequesters, focusMoveJobState)
                true
            }
            // Down passes a step of +1 and Up passes -1. Whatever moveCategory returns becomes the
            // handled flag.
            keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.DirectionDown ->
                moveCategory(categoryFocusQueue, categoryFocusedIndex, categories, categoryListState, categoryRequesters, 1)
            keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.DirectionUp ->
                moveCategory(categoryFocusQueue, categoryFocusedIndex, categories, categoryListState, categoryRequesters, -1)
            else -> false
        }
    }
}
