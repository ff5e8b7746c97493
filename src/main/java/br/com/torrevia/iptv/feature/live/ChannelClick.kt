/*
 * Builds the click action for a live channel row. The factory captures the channel and the screen
 * state in a ChannelClick object. Invoking it first marks the channel as selected, then takes one
 * of three paths: a locked adult channel is parked in pendingAdultChannel, the channel already
 * playing is persisted and opened fullscreen, and any other channel goes to playChannel. The adult
 * test uses a category name resolved at click time, taken from rawCategories for the favorites
 * category and from the caller otherwise.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.data.catalog.CatalogRepository

/**
 * Each call makes a new closure over the values passed now, but the State objects are read only
 * when it is invoked, so their values at click time decide the outcome.
 */
internal fun channelClick(
    channel: CatalogItemEntity,
    selectedCategoryName: String,
    adultAccessManager: AdultAccessManager,
    onOpenFullscreen: () -> Unit,
    selectedChannel: MutableState<CatalogItemEntity?>,
    selectedCategory: MutableState<String?>,
    rawCategories: State<List<CategoryEntity>>,
    pendingAdultChannel: MutableState<CatalogItemEntity?>,
    currentPlayback: State<PlaybackTarget?>,
    screenState: ScreenStateStore,
    catalog: CatalogRepository,
    provisioning: IptvProvisioning,
    epgListCache: Map<String, EpgNow>,
    playerManager: PlayerManager,
    previewReady: MutableState<Boolean>
): () -> Unit =
    ChannelClick(
        channel = channel,
        selectedCategoryName = selectedCategoryName,
        adultAccessManager = adultAccessManager,
        onOpenFullscreen = onOpenFullscreen,
        selectedChannel = selectedChannel,
        selectedCategory = selectedCategory,
        rawCategories = rawCategories,
        pendingAdultChannel = pendingAdultChannel,
        currentPlayback = currentPlayback,
        screenState = screenState,
        catalog = catalog,
        provisioning = provisioning,
        epgListCache = epgListCache,
        playerManager = playerManager,
        previewReady = previewReady
    )

private class ChannelClick(
    private val channel: CatalogItemEntity,
    private val selectedCategoryName: String,
    private val adultAccessManager: AdultAccessManager,
    private val onOpenFullscreen: () -> Unit,
    private val selectedChannel: MutableState<CatalogItemEntity?>,
    private val selectedCategory: MutableState<String?>,
    private val rawCategories: State<List<CategoryEntity>>,
    private val pendingAdultChannel: MutableState<CatalogItemEntity?>,
    private val currentPlayback: State<PlaybackTarget?>,
    private val screenState: ScreenStateStore,
    private val catalog: CatalogRepository,
    private val provisioning: IptvProvisioning,
    private val epgListCache: Map<String, EpgNow>,
    private val playerManager: PlayerManager,
    private val previewReady: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The selection is set before the adult check, so a locked channel also becomes the
        // selected channel while it waits in pendingAdultChannel.
        selectedChannel.value = channel
        // Favorites mix channels of all categories, so the name comes from the channel's own category.
        val categoryName = if (selectedCategory.value == "__live_favorites__") rawCategories.value.firstOrNull { it.id == channel.categoryId }?.name.orEmpty() else selectedCategoryName
        if (AdultContentPolicy.isAdult(channel, categoryName) && !adultAccessManager.isUnlocked()) {
            // Nothing is played on this path; the channel is only stored for whatever observes
            // pendingAdultChannel.
            pendingAdultChannel.value = channel
        } else {
            // Only keys are compared, so a second click on the channel already playing opens
            // fullscreen instead of restarting playback.
            val playing = currentPlayback.value?.key == channel.key
            if (playing) {
                persistPlayingSelection(screenState, catalog, channel)
                onOpenFullscreen()
            } else {
                playChannel(provisioning, epgListCache, catalog, playerManager, selectedCategory, selectedChannel, screenState, previewReady, channel)
            }
        }
    }
}
