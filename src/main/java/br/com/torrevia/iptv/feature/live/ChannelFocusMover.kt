/*
 * Adapts DpadNavigation.focusListItem to the suspend (Int) -> Unit mover that
 * DpadFocusQueue.moveTo takes, binding the channel list state and the per-channel focus
 * requesters.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.performance.DpadNavigation

internal fun channelFocusMover(
    channelListState: LazyListState,
    channelRequesters: Map<String, FocusRequester>,
    channels: MutableState<List<CatalogItemEntity>>
): suspend (Int) -> Unit = ChannelFocusMover(channelListState, channelRequesters, channels)

private class ChannelFocusMover(
    private val channelListState: LazyListState,
    private val channelRequesters: Map<String, FocusRequester>,
    private val channels: MutableState<List<CatalogItemEntity>>
) : suspend (Int) -> Unit {
    override suspend fun invoke(target: Int) {
        // The index is applied to channels.value when the move runs, so it must be in range for
        // the list at that moment; a key with no requester passes null.
        DpadNavigation.focusListItem(channelListState, target, channelRequesters[channels.value[target].key])
    }
}
