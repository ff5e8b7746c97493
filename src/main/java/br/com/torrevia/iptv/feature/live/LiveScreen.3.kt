package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.core.performance.DpadNavigation
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.core.provisioning.StreamUrlFactory
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Marks the preview ready on the first rendered frame, when loading stops, or on an error, so
 * readiness is never left false after a failed or stalled load.
 */
private class PreviewPlayerListener(
    private val previewReady: MutableState<Boolean>,
) : Player.Listener {
    override fun onRenderedFirstFrame() {
        previewReady.setPreviewReady(true)
    }

    override fun onIsLoadingChanged(isLoading: Boolean) {
        if (!isLoading) previewReady.setPreviewReady(true)
    }

    override fun onPlayerError(error: PlaybackException) {
        previewReady.setPreviewReady(true)
    }
}

/**
 * Removes the same listener instance that observePreviewReady added, so it stops writing to the
 * state once the effect leaves.
 */
private class PlayerListenerDisposer(
    private val playerManager: PlayerManager,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        playerManager.player.removeListener(listener)
    }
}

// Tracks the preview player's readiness while the effect is active.
private fun DisposableEffectScope.observePreviewReady(
    playerManager: PlayerManager,
    previewReady: MutableState<Boolean>,
): DisposableEffectResult {
    val listener = PreviewPlayerListener(previewReady)
    playerManager.player.addListener(listener)
    return PlayerListenerDisposer(playerManager, listener)
}

// Focuses the selected channel, falling back to the first one when none is selected.
private fun CoroutineScope.focusChannels(
    channels: MutableState<List<CatalogItemEntity>>,
    selectedChannel: MutableState<CatalogItemEntity?>,
    channelListState: LazyListState,
    channelRequesters: MutableMap<String, FocusRequester>,
    focusMoveJob: MutableState<Job?>,
) {
    val loadedChannels = channels.channelsOf()
    // indexOfFirst gives -1 when nothing is selected or the selection is not in the list, and that
    // falls back to index 0.
    val selectedIndex = loadedChannels
        .indexOfFirst { it.key == selectedChannel.selectedChannelOf()?.key }
        .takeIf { it >= 0 } ?: 0
    val selectedChannelId = loadedChannels.getOrNull(selectedIndex)?.key
    // An empty channel list gives no key here, so focus is not moved.
    if (selectedChannelId != null) {
        moveFocus(focusMoveJob) {
            DpadNavigation.focusListItem(channelListState, selectedIndex, channelRequesters[selectedChannelId])
        }
    }
}

private fun chooseCategory(
    adultAccessManager: AdultAccessManager,
    selectedCategory: MutableState<String>,
    pendingAdultCategory: MutableState<CategoryEntity?>,
    category: CategoryEntity,
) {
    when {
        // The favorites entry is checked first, so it never goes through the adult lock.
        category.id == "__live_favorites__" -> {
            selectedCategory.setSelectedCategory("__live_favorites__")
        }

        // A locked adult category is only parked as pending, and the current selection stays
        // unchanged.
        AdultContentPolicy.isAdult(category) && !adultAccessManager.isUnlocked() -> {
            pendingAdultCategory.setPendingAdultCategory(category)
        }

        else -> selectedCategory.setSelectedCategory(category.id)
    }
}

private fun toggleLiveFavorite(
    catalog: CatalogRepository,
    channel: CatalogItemEntity,
) {
    catalog.toggleLiveFavorite(channel)
}

private fun persistPlayingSelection(
    screenState: ScreenStateStore,
    catalog: CatalogRepository,
    channel: CatalogItemEntity,
) {
    screenState.selectedCategory[AppRoute.LIVE] = channel.categoryId
    screenState.selectedItem[AppRoute.LIVE] = channel.key
    catalog.rememberLastLiveChannel(channel)
}

private fun playChannel(
    channel: CatalogItemEntity,
    provisioning: IptvProvisioning,
    playerManager: PlayerManager,
    catalog: CatalogRepository,
    screenState: ScreenStateStore,
    epgListCache: MutableMap<String, EpgNow>,
    selectedCategory: MutableState<String>,
    selectedChannel: MutableState<CatalogItemEntity?>,
    previewReady: MutableState<Boolean>,
) {
    val currentCategory = selectedCategory.selectedCategoryOf()
    // While browsing favorites, playing a channel keeps favorites selected instead of switching to
    // the channel's own category.
    val preserveFavoritesCategory = currentCategory == "__live_favorites__"
    selectedChannel.setSelectedChannel(channel)
    if (!preserveFavoritesCategory) {
        selectedCategory.setSelectedCategory(channel.categoryId)
    }
    // This is persisted before the URL check, so a channel with a blank URL is still remembered as
    // the last one.
    persistPlayingSelection(screenState, catalog, channel)
    val url = StreamUrlFactory.forItem(provisioning, channel)
    if (url.isNotBlank()) {
        // Reset before playLive so the listener can raise it again for this stream.
        previewReady.setPreviewReady(false)
        val now = epgListCache[channel.key] ?: catalog.cachedCurrentEpg(channel)
        playerManager.playLive(
            PlaybackTarget(
                key = channel.key,
                title = channel.title,
                url = url,
                type = "live",
                subtitle = now?.let {
                    // For example, "20:00" and "News" give "20:00  News". Blank parts are dropped,
                    // and no EPG entry gives an empty subtitle.
                    listOf(it.timeLabel, it.title)
                        .filter { value -> value.isNotBlank() }
                        .joinToString("  ")
                }.orEmpty(),
                contentId = channel.id,
                categoryId = channel.categoryId,
                poster = channel.poster,
                containerExt = channel.containerExt,
            )
        )
    }
}
