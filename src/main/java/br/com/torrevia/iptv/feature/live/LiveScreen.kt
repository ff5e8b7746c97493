package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.ui.components.ScreenBackground
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * Rows from the end at which the next page is requested.
 */
private const val LIVE_PAGE_PREFETCH_DISTANCE = 32

@Composable
fun LiveScreen(
    catalog: CatalogRepository,
    provisioning: IptvProvisioning,
    playerManager: PlayerManager,
    screenState: ScreenStateStore,
    adultAccessManager: AdultAccessManager,
    backgroundUrl: String,
    topNavRequester: FocusRequester? = null,
    contentEntryRequester: FocusRequester? = null,
    restorePlayingFocusSignal: Int = 0,
    onOpenFullscreen: () -> Unit
) {
    val baseCategories by catalog.categories("live").collectAsState(initial = emptyList())
    val liveFavoriteKeys by catalog.liveFavoriteKeys.collectAsState()
    val catalogRevision by catalog.catalogRevision.collectAsState()
    // Favorites is always prepended, so it is the first category.
    val categories = remember(baseCategories) {
        listOf(
            CategoryEntity(
                "live:$LIVE_FAVORITES_CATEGORY_ID",
                LIVE_FAVORITES_CATEGORY_ID,
                "live",
                "Favoritos",
                Int.MIN_VALUE
            )
        ) + baseCategories
    }
    val currentPlayback by playerManager.current.collectAsState()
    val playerBuffering by playerManager.buffering.collectAsState()
    val playerFailure by playerManager.failure.collectAsState()
    val recoveryMessage by playerManager.recoveryMessage.collectAsState()
    val playerRecovering by playerManager.recovering.collectAsState()
    val persistedLastLiveCategory = remember(catalog) { catalog.lastLiveCategoryId() }
    val persistedLastLiveKey = remember(catalog) { catalog.lastLiveChannelKey() }
    // A non-blank category from this session wins over the persisted one.
    val selectedCategory = remember {
        val routeCategory = screenState.selectedCategory[AppRoute.LIVE]
        mutableStateOf<String?>(
            routeCategory?.takeIf { it.isNotBlank() } ?: persistedLastLiveCategory
        )
    }
    val channels = remember { mutableStateOf(emptyList<CatalogItemEntity>()) }
    val liveLoadedPage = remember { mutableStateOf(0) }
    val livePageLoading = remember { mutableStateOf(false) }
    val livePageEndReached = remember { mutableStateOf(false) }
    val selectedChannel = remember { mutableStateOf<CatalogItemEntity?>(null) }
    val pendingAdultCategory = remember { mutableStateOf<String?>(null) }
    val pendingAdultChannel = remember { mutableStateOf<CatalogItemEntity?>(null) }
    val epgListCache = remember { mutableMapOf<String, EpgNow>() }
    val epgScheduleMap = remember { mutableStateMapOf<String, List<EpgNow>>() }
    val navigationScope = rememberCoroutineScope()
    val focusMoveJob = remember { mutableStateOf<Job?>(null) }
    val focusedChannelEvents = remember { Channel<Pair<String, CatalogItemEntity>>(Channel.CONFLATED) }
    // A new focus queue per category. The effect disposes the old one.
    val channelFocusQueue = remember(selectedCategory.value) { DpadFocusQueue(navigationScope) }
    DisposableEffect(channelFocusQueue) { channelFocusQueueEffect(channelFocusQueue, this) }
    val categoryListState = rememberLazyListState()
    val channelListState = rememberLazyListState()
    val restoredLastPlayback = remember { mutableStateOf(false) }
    val loadedCategory = remember { mutableStateOf<String?>(null) }
    val lastHandledRestoreSignal = remember { mutableStateOf(0) }
    val previewReady = remember { mutableStateOf(currentPlayback?.type == "live" && playerManager.player.playbackState == Player.STATE_READY) }
    val previewRequester = remember { FocusRequester() }

    val categoryKeys = remember(categories) { categories.map { it.id } }
    // Entry focus prefers the last focused category, then the selected one, then the first,
    // ignoring ids no longer present.
    val entryCategoryKey = remember(categoryKeys) {
        screenState.focusedCategory[AppRoute.LIVE]?.takeIf { it in categoryKeys }
            ?: screenState.selectedCategory[AppRoute.LIVE]?.takeIf { it in categoryKeys }
            ?: categoryKeys.firstOrNull()
    }
    val categoryRequesters = remember(categoryKeys, contentEntryRequester, entryCategoryKey) { categoryKeys.associateWith { FocusRequester() } }
    // A new cache per category. Within a category, rows keep their FocusRequester when more pages
    // are appended.
    val channelRequesterCache = remember(selectedCategory.value) { mutableMapOf<String, FocusRequester>() }
    val channelKeys = remember(channels.value) { channels.value.map { it.key } }
    val channelRequesters = remember(channelKeys, channelRequesterCache) { channelKeys.associateWith { key -> channelRequesterCache.getOrPut(key) { FocusRequester() } } }
    val categoryFocusedIndex = remember(categoryKeys) { intArrayOf(0) }
    val categoryFocusQueue = remember(categoryKeys) { DpadFocusQueue(navigationScope) }
    DisposableEffect(categoryFocusQueue) { categoryFocusEffect(categoryFocusQueue, this) }
    LaunchedEffect(categoryKeys) {
        val targetIndex = categories.indexOfFirst { it.id == entryCategoryKey }
        if (targetIndex >= 0) categoryListState.scrollToItem(targetIndex)
    }

    val exoPlayer = playerManager.player
    DisposableEffect(exoPlayer) { playerEffect(playerManager, previewReady, this) }
    LaunchedEffect(currentPlayback?.key, currentPlayback?.type) { previewReady.value = currentPlayback?.type == "live" && playerManager.player.playbackState == Player.STATE_READY }

    // Keeps the selection on a real, allowed category. Favorites is exempt from the adult check,
    // and it is the fallback when every other category is adult.
    LaunchedEffect(categories, baseCategories) {
        if (baseCategories.isEmpty()) return@LaunchedEffect
        val currentCategory = categories.firstOrNull { it.id == selectedCategory.value }
        if (
            currentCategory == null ||
            (
                currentCategory.id != LIVE_FAVORITES_CATEGORY_ID &&
                    AdultContentPolicy.isAdult(currentCategory) &&
                    !adultAccessManager.isUnlocked()
                )
        ) {
            selectedCategory.value = categories
                .firstOrNull { it.id != LIVE_FAVORITES_CATEGORY_ID && !AdultContentPolicy.isAdult(it) }
                ?.id
                ?: LIVE_FAVORITES_CATEGORY_ID
        }
        // Resets a stale focused category to the current selection.
        if (screenState.focusedCategory[AppRoute.LIVE] !in categories.map { it.id }) {
            screenState.focusedCategory[AppRoute.LIVE] = selectedCategory.value
        }
    }
    // Favorite keys are part of the key only while favorites is selected, so toggling a favorite
    // reloads the favorites list but no other category.
    LaunchedEffect(
        selectedCategory.value,
        categories.size,
        catalogRevision,
        if (selectedCategory.value == LIVE_FAVORITES_CATEGORY_ID) liveFavoriteKeys else emptySet()
    ) {
        val category = selectedCategory.value ?: return@LaunchedEffect
        if (category.isBlank() || baseCategories.isEmpty()) return@LaunchedEffect
        // The saved scroll position is reused only on the first load, and only for the category it
        // was saved with.
        val allowRestoringSavedPosition = loadedCategory.value == null && screenState.selectedCategory[AppRoute.LIVE] == category
        // While a live channel plays, choosing favorites does not overwrite the stored selected
        // category.
        if (category != LIVE_FAVORITES_CATEGORY_ID || currentPlayback?.type != "live") {
            screenState.selectedCategory[AppRoute.LIVE] = category
        }
        val switchingCategory = loadedCategory.value != null && loadedCategory.value != category
        // Switching categories starts at the top. The first load and reloads of the same category
        // keep the saved index.
        val preservedLiveScrollIndex = if (switchingCategory) 0 else (screenState.scrollIndex[AppRoute.LIVE] ?: 0).coerceAtLeast(0)
        channels.value = if (category == LIVE_FAVORITES_CATEGORY_ID) {
            liveLoadedPage.value = 0
            livePageLoading.value = false
            livePageEndReached.value = true
            val categoryNamesById = baseCategories.associate { it.id to it.name }
            var favoriteChannels = catalog.liveFavoriteItems()
            if (!adultAccessManager.isUnlocked()) {
                favoriteChannels = favoriteChannels.filter { item -> !AdultContentPolicy.isAdult(item, categoryNamesById[item.categoryId].orEmpty()) }
            }
            favoriteChannels
        } else {
            // Load every page up to the one holding the saved scroll position.
            val targetPage = preservedLiveScrollIndex / LIVE_PAGE_SIZE
            val restored = ArrayList<CatalogItemEntity>((targetPage + 1) * LIVE_PAGE_SIZE)
            val restoredKeys = HashSet<String>((targetPage + 1) * LIVE_PAGE_SIZE)
            var restoredPage = 0
            var reachedEnd = false
            for (page in 0..targetPage) {
                val items = catalog.page("live", category, page, LIVE_PAGE_SIZE)
                // An empty page or a short page ends the walk. restoredPage stays at the last
                // non-empty page, or 0 when the first page is empty.
                if (items.isEmpty()) {
                    reachedEnd = true
                    break
                }
                // Keys repeated across pages keep their first occurrence.
                items.forEach { item ->
                    if (restoredKeys.add(item.key)) restored.add(item)
                }
                restoredPage = page
                if (items.size < LIVE_PAGE_SIZE) {
                    reachedEnd = true
                    break
                }
            }
            liveLoadedPage.value = restoredPage
            livePageLoading.value = false
            livePageEndReached.value = reachedEnd
            restored
        }
        val persistedChannelKey = screenState.selectedItem[AppRoute.LIVE]?.takeIf { it.isNotBlank() } ?: persistedLastLiveKey?.takeIf { it.isNotBlank() }
        val storedFocusedChannelKey = screenState.focusedItem[AppRoute.LIVE]
        // Selection order: the playing channel, then the persisted channel, then the last focused
        // channel, then the first row.
        selectedChannel.value = channels.value.firstOrNull { it.key == currentPlayback?.key }
            ?: channels.value.firstOrNull { it.key == persistedChannelKey }
            ?: channels.value.firstOrNull { it.key == storedFocusedChannelKey }
            ?: channels.value.firstOrNull()
        // Schedules belong to the previous list. They are refetched for the new selection below.
        epgScheduleMap.clear()
        val selectedIndex = channels.value.indexOfFirst { it.key == selectedChannel.value?.key }
        selectedChannel.value?.let { channel -> screenState.focusedItem[AppRoute.LIVE] = channel.key }
        if (channels.value.isNotEmpty()) {
            when {
                allowRestoringSavedPosition && screenState.scrollIndex.containsKey(AppRoute.LIVE) -> {
                    val savedIndex = preservedLiveScrollIndex.coerceIn(0, channels.value.lastIndex)
                    val savedOffset = (screenState.scrollOffset[AppRoute.LIVE] ?: 0).coerceAtLeast(0)
                    // If the selected channel is more than 8 rows from the saved index, the list
                    // scrolls to 3 rows above the selected channel instead. For example, selected
                    // 40 and saved 10 scrolls to 37.
                    if (selectedIndex >= 0 && abs(selectedIndex - savedIndex) > 8) channelListState.scrollToItem((selectedIndex - 3).coerceAtLeast(0))
                    else channelListState.scrollToItem(savedIndex, savedOffset)
                }
                selectedIndex >= 0 -> channelListState.scrollToItem((selectedIndex - 3).coerceAtLeast(0))
                else -> channelListState.scrollToItem(0)
            }
        }
        loadedCategory.value = category
        val selectedChannelForCategory = selectedChannel.value
        if (selectedChannelForCategory != null) {
            catalog.cachedCurrentEpg(selectedChannelForCategory)?.let {
                epgListCache[selectedChannelForCategory.key] = it
            }
            // Playback is restored once per screen instance, and only when nothing is playing and
            // the selected channel is the persisted one.
            if (
                !restoredLastPlayback.value &&
                currentPlayback == null &&
                persistedChannelKey == selectedChannelForCategory.key
            ) {
                restoredLastPlayback.value = true
                playChannel(provisioning, epgListCache, catalog, playerManager, selectedCategory, selectedChannel, screenState, previewReady, selectedChannelForCategory)
            }
        }
    }
    LaunchedEffect(restorePlayingFocusSignal, currentPlayback?.key, currentPlayback?.categoryId, channels.value, selectedCategory.value) {
        // Each positive signal value is handled at most once. It is marked handled only after
        // focus is requested, so an early return leaves it pending for the next key change.
        if (restorePlayingFocusSignal <= 0 || restorePlayingFocusSignal == lastHandledRestoreSignal.value) return@LaunchedEffect
        val playing = currentPlayback?.takeIf { it.type == "live" } ?: return@LaunchedEffect
        if (selectedCategory.value != playing.categoryId) return@LaunchedEffect
        if (channels.value.isEmpty()) return@LaunchedEffect
        val playingIndex = channels.value.indexOfFirst { it.key == playing.key }
        if (playingIndex < 0) return@LaunchedEffect
        selectedChannel.value = channels.value[playingIndex]
        catalog.rememberLastLiveChannel(channels.value[playingIndex])
        screenState.selectedCategory[AppRoute.LIVE] = playing.categoryId
        screenState.selectedItem[AppRoute.LIVE] = playing.key
        screenState.focusedItem[AppRoute.LIVE] = playing.key
        // Waits two frames so the playing row can be composed before focus is asked for.
        // requestFocus can throw when its requester is not attached to a node yet, hence
        // runCatching.
        withFrameNanos {}
        withFrameNanos {}
        runCatching { channelRequesters[playing.key]?.requestFocus() }
        lastHandledRestoreSignal.value = restorePlayingFocusSignal
    }
    LaunchedEffect(channelListState, selectedCategory.value) {
        // Persists the scroll position so it can be restored on return to this screen.
        snapshotFlow { channelListState.firstVisibleItemIndex to channelListState.firstVisibleItemScrollOffset }
            .distinctUntilChanged()
            .collect { (index, offset) ->
                screenState.scrollIndex[AppRoute.LIVE] = index
                screenState.scrollOffset[AppRoute.LIVE] = offset
            }
    }

    LaunchedEffect(channelListState, selectedCategory.value, catalogRevision) {
        // The value is -1 when nothing is visible. distinctUntilChanged avoids repeat checks for
        // the same index.
        snapshotFlow { channelListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { lastVisibleIndex ->
                val category = selectedCategory.value ?: return@collect
                if (category == LIVE_FAVORITES_CATEGORY_ID || livePageLoading.value || livePageEndReached.value) return@collect
                // With 200 channels, lastIndex is 199 and the next page is requested once the last
                // visible index reaches 167.
                if (lastVisibleIndex < channels.value.lastIndex - LIVE_PAGE_PREFETCH_DISTANCE) return@collect
                livePageLoading.value = true
                val nextPage = liveLoadedPage.value + 1
                val loadedPage = withContext(Dispatchers.IO) {
                    catalog.page("live", category, nextPage, LIVE_PAGE_SIZE)
                }
                // The category changed while the page was loading, so the result is dropped.
                if (selectedCategory.value != category) {
                    livePageLoading.value = false
                    return@collect
                }
                if (loadedPage.isEmpty()) {
                    livePageEndReached.value = true
                    livePageLoading.value = false
                    return@collect
                }
                // Only keys not already in the list are appended. A page made only of duplicates
                // still advances liveLoadedPage.
                val existingKeys = channels.value.mapTo(HashSet(channels.value.size + loadedPage.size)) { it.key }
                val appendedChannels = loadedPage.filter { item -> existingKeys.add(item.key) }
                if (appendedChannels.isNotEmpty()) {
                    channels.value = channels.value + appendedChannels
                }
                liveLoadedPage.value = nextPage
                // A page shorter than LIVE_PAGE_SIZE means there is nothing after it.
                livePageEndReached.value = loadedPage.size < LIVE_PAGE_SIZE
                livePageLoading.value = false
            }
    }

    LaunchedEffect(selectedCategory.value) {
        // The conflated channel keeps only the newest focus event. collectLatest cancels handling
        // of an older one still running.
        focusedChannelEvents.receiveAsFlow().collectLatest { (targetCategoryId, focusedChannel) ->
            handleFocusedChannel(selectedCategory, selectedChannel, targetCategoryId to focusedChannel)
        }
    }

    LaunchedEffect(selectedCategory.value, channels.value) {
        // Reloads the schedule when the selected key changes, cancelling any fetch for the
        // previous key.
        snapshotFlow { selectedChannel.value?.key }
            .distinctUntilChanged()
            .collectLatest { key -> refreshChannelSchedule(catalog, epgScheduleMap, this, channels, epgListCache, provisioning, key) }
    }

    // In favorites, the name shown is the selected channel's own category.
    val selectedCategoryName = (if (selectedCategory.value != LIVE_FAVORITES_CATEGORY_ID) categories.firstOrNull { it.id == selectedCategory.value }?.name else selectedChannel.value?.let { channel -> baseCategories.firstOrNull { it.id == channel.categoryId }?.name }).orEmpty()
    val selectedEpg = selectedChannel.value?.let { epgListCache[it.key] ?: catalog.cachedCurrentEpg(it) }
    // Tells "schedule not fetched yet" apart from "fetched but empty".
    val selectedScheduleResolved = selectedChannel.value?.key?.let(epgScheduleMap::containsKey) == true
    val selectedSchedule = selectedChannel.value?.key?.let(epgScheduleMap::get).orEmpty()
    val now = System.currentTimeMillis()
    // Uses the schedule entry covering now, else the cached current EPG entry.
    val nowProgram = selectedSchedule.firstOrNull { it.startMs <= now && it.endMs > now } ?: selectedEpg
    val upcomingPrograms = selectedSchedule.filter { it.startMs > now }.take(2)
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // Widths under 850dp get tighter padding and gaps.
    val outerPadding = if (screenWidthDp < 850) 14.dp else 20.dp
    val leftGap = if (screenWidthDp < 850) 10.dp else 16.dp
    val rightGap = if (screenWidthDp < 850) 12.dp else 18.dp
    // At 1280dp, 18% is 230.4, coerced to 222. Below 833dp it stays at 150.
    val categoryWidth = (screenWidthDp * 0.18f).coerceIn(150f, 222f).dp
    // At 1280dp this is 409.6. It is clamped between 240 and 420.
    val previewWidth = (screenWidthDp * 0.32f).coerceIn(240f, 420f).dp

        ScreenBackground(backgroundImageUrl = backgroundUrl, overlayColor = Color.Transparent) {
            LiveScreenContent(
                outerPadding = outerPadding,
                adultAccessManager = adultAccessManager,
                categoryWidth = categoryWidth,
                leftGap = leftGap,
                rightGap = rightGap,
                previewWidth = previewWidth,
                contentEntryRequester = contentEntryRequester,
                categoryRequesters = categoryRequesters,
                entryCategoryKey = entryCategoryKey,
                navigationScope = navigationScope,
                channelListState = channelListState,
                channelRequesters = channelRequesters,
                categoryFocusQueue = categoryFocusQueue,
                categoryFocusedIndex = categoryFocusedIndex,
                categories = categories,
                categoryListState = categoryListState,
                topNavRequester = topNavRequester,
                screenState = screenState,
                channels = channels,
                selectedChannel = selectedChannel,
                focusMoveJob = focusMoveJob,
                selectedCategory = selectedCategory,
                pendingAdultCategory = pendingAdultCategory,
                epgListCache = epgListCache,
                catalog = catalog,
                liveFavoriteKeys = liveFavoriteKeys,
                currentPlayback = currentPlayback,
                rawCategories = baseCategories,
                selectedCategoryName = selectedCategoryName,
                onOpenFullscreen = onOpenFullscreen,
                provisioning = provisioning,
                playerManager = playerManager,
                focusedChannelEvents = focusedChannelEvents,
                channelFocusQueue = channelFocusQueue,
                previewRequester = previewRequester,
                pendingAdultChannel = pendingAdultChannel,
                previewReady = previewReady,
                playerFailure = playerFailure,
                nowProgram = nowProgram,
                selectedScheduleResolved = selectedScheduleResolved,
                upcomingPrograms = upcomingPrograms,
                playerBuffering = playerBuffering,
                playerRecovering = playerRecovering,
                recoveryMessage = recoveryMessage
            )
        }

}

private const val LIVE_FAVORITES_CATEGORY_ID = "__live_favorites__"
/**
 * Rows per catalog page. A shorter page marks the end of the category.
 */
private const val LIVE_PAGE_SIZE = 200
