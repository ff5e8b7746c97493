/*
 * Wraps a list state, a target index and a scope as a no-argument callback that reads the current
 * layout when run.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Scrolls the channel list when the target channel lies below the last visible item.
internal class ChannelScrollAction(
    private val channelListState: LazyListState,
    private val channelIndex: Int,
    private val navigationScope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        // Fewer than five visible items, including none before the first layout, are treated as
        // five.
        val visible = channelListState.layoutInfo.visibleItemsInfo.size.coerceAtLeast(5)
        val lastVisible = channelListState.layoutInfo.visibleItemsInfo.maxOfOrNull { it.index } ?: -1
        if (channelIndex > lastVisible) navigationScope.launch {
            // This makes the target the last row of the window: index 12 with 7 visible scrolls to
            // 6, clamped at 0.
            channelListState.scrollToItem((channelIndex - visible + 1).coerceAtLeast(0))
        }
    }
}
