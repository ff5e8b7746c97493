/*
 * Handles D-pad Up on a channel row. The current position comes from channelFocusQueue, given this
 * row's index. When that position is above zero, one step up is queued through a channelFocusMover
 * built from the same list state, requesters and channels. At the first row, the queue is
 * cancelled instead, which drops any pending move.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.performance.DpadFocusQueue

internal fun channelDpadUp(
    channelFocusQueue: DpadFocusQueue,
    channelIndex: Int,
    topNavRequester: FocusRequester?,
    channelListState: LazyListState,
    channelRequesters: Map<String, FocusRequester>,
    channels: MutableState<List<CatalogItemEntity>>
): () -> Boolean = ChannelDpadUp(channelFocusQueue, channelIndex, topNavRequester, channelListState, channelRequesters, channels)

private class ChannelDpadUp(
    private val channelFocusQueue: DpadFocusQueue,
    private val channelIndex: Int,
    private val topNavRequester: FocusRequester?,
    private val channelListState: LazyListState,
    private val channelRequesters: Map<String, FocusRequester>,
    private val channels: MutableState<List<CatalogItemEntity>>
) : () -> Boolean {
    override fun invoke(): Boolean {
        val current = channelFocusQueue.currentIndex(channelIndex)
        if (current > 0) {
            channelFocusQueue.moveTo(current - 1, channelFocusMover(channelListState, channelRequesters, channels))
        } else {
            // Above the first channel, focus leaves the list for the top navigation.
            channelFocusQueue.cancel()
            // topNavRequester may be null, and then the queue is still cancelled but no focus
            // request is made.
            topNavRequester?.requestFocus()
        }
        // Both paths return true, so Up is always consumed at a channel row, even at the top with
        // no top navigation.
        return true
    }
}
