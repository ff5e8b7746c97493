/*
 * Runs the live TV screen: a category pane, a paged channel list, and a preview player with the
 * current and upcoming EPG entries, all driven by the D-pad. LiveScreen keeps every piece of state
 * in remembered holders and passes them down to LiveScreenContent and the row builders, which
 * write back selection, focus and favourites. A chain of LaunchedEffects reacts to
 * selectedCategory: it checks the category, loads channel pages, restores scroll and focus, and
 * fetches schedules. Playing a channel goes through playChannel, which stores the choice in
 * ScreenStateStore and the catalog, then hands a PlaybackTarget to PlayerManager. A locked adult
 * category or channel waits in its pending holder until AdultPinDialog reports it unlocked.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.model.PlaybackUrl
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.DpadNavigation
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.core.provisioning.StreamUrlFactory
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.ui.components.AdultPinDialog
import br.com.torrevia.iptv.ui.components.PlayerBufferingOverlay
import br.com.torrevia.iptv.ui.components.PlayerPane
import br.com.torrevia.iptv.ui.components.ScreenBackground
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext


/**
 * Sets how close the last visible row must come to the end of the loaded channels before the next
 * page is fetched. With 200 rows loaded (last index 199), loading starts once row 167 becomes
 * visible.
 */
private const val LIVE_PAGE_PREFETCH_DISTANCE = 32

/**
 * restorePlayingFocusSignal works as a counter. Each new positive value that has not been handled
 * yet asks the screen to select the playing channel and put focus back on its row.
 */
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
    // The base category list starts empty. Several effects below return early while it is empty,
    // so no channels load before the catalog answers.
    val baseCategories by catalog.categories("live").collectAsState(initial = emptyList())
    val liveFavoriteKeys by catalog.liveFavoriteKeys.collectAsState()
    val catalogRevision by catalog.catalogRevision.collectAsState()
    // The favourites entry is prepended, so it sits at index 0 of categories and is first in
    // categoryKeys. The list is rebuilt only when the base list changes.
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
    // These are the player flows the preview pane and its overlays read. Each change recomposes
    // the screen.
    val currentPlayback by playerManager.current.collectAsState()
    val playerBuffering by playerManager.buffering.collectAsState()
    val playerFailure by playerManager.failure.collectAsState()
    val recoveryMessage by playerManager.recoveryMessage.collectAsState()
    val playerRecovering by playerManager.recovering.collectAsState()
    // Both values are read once per catalog instance. They act as fallbacks when ScreenStateStore
    // has nothing saved for the live route.
    val persistedLastLiveCategory = remember(catalog) { catalog.lastLiveCategoryId() }
    val persistedLastLiveKey = remember(catalog) { catalog.lastLiveChannelKey() }
    // The first selection is the route's saved category when it is not blank, otherwise the
    // persisted last category. That may be null, which leaves the checking effect below to choose
    // one.
    val selectedCategory = remember {
        val routeCategory = screenState.selectedCategory[AppRoute.LIVE]
        mutableStateOf<String?>(
            routeCategory?.takeIf { it.isNotBlank() } ?: persistedLastLiveCategory
        )
    }
    // These hold the paging state. liveLoadedPage is the index of the last page fetched,
    // livePageLoading blocks overlapping fetches, and livePageEndReached stops further fetches
    // once a short or empty page arrives.
    val channels = remember { mutableStateOf(emptyList<CatalogItemEntity>()) }
    val liveLoadedPage = remember { mutableStateOf(0) }
    val livePageLoading = remember { mutableStateOf(false) }
    val livePageEndReached = remember { mutableStateOf(false) }
    val selectedChannel = remember { mutableStateOf<CatalogItemEntity?>(null) }
    // These hold a locked adult category or channel chosen by the user. While either is non-null,
    // the PIN dialog is shown.
    val pendingAdultCategory = remember { mutableStateOf<String?>(null) }
    val pendingAdultChannel = remember { mutableStateOf<CatalogItemEntity?>(null) }
    // epgListCache is a plain map, so writing to it does not trigger recomposition; its values are
    // seen on the next composition. epgScheduleMap is snapshot state, so the preview pane
    // recomposes when a schedule arrives.
    val epgListCache = remember { mutableMapOf<String, EpgNow>() }
    // containsKey on this map tells a schedule that has not been fetched yet apart from one that
    // came back empty. selectedScheduleResolved relies on that difference.
    val epgScheduleMap = remember { mutableStateMapOf<String, List<EpgNow>>() }
    val navigationScope = rememberCoroutineScope()
    // This is a single slot for a pending focus move. moveFocus and the key handlers cancel
    // whatever job is stored here before launching a new one, so only the latest move runs.
    val focusMoveJob = remember { mutableStateOf<Job?>(null) }
    // The channel is CONFLATED, so it keeps only the newest (category, channel) focus event.
    // trySend never waits, and events that were never handled are replaced by later ones.
    val focusedChannelEvents = remember { Channel<Pair<String, CatalogItemEntity>>(Channel.CONFLATED) }
    // A new queue is created whenever the selected category changes. The DisposableEffect cancels
    // the old queue's pending move when it is replaced.
    val channelFocusQueue = remember(selectedCategory.value) { DpadFocusQueue(navigationScope) }
    DisposableEffect(channelFocusQueue) { channelFocusQueueEffect(channelFocusQueue, this) }
    val categoryListState = rememberLazyListState()
    val channelListState = rememberLazyListState()
    val restoredLastPlayback = remember { mutableStateOf(false) }
    val loadedCategory = remember { mutableStateOf<String?>(null) }
    val lastHandledRestoreSignal = remember { mutableStateOf(0) }
    // previewReady starts true only when a live item is already playing and the player is in
    // STATE_READY. This way, coming back to a running channel does not show the loading overlay.
    val previewReady = remember { mutableStateOf(currentPlayback?.type == "live" && playerManager.player.playbackState == Player.STATE_READY) }
    val previewRequester = remember { FocusRequester() }

    val categoryKeys = remember(categories) { categories.map { it.id } }
    // The entry category is chosen in order: the focused category, then the selected one, then the
    // first. A saved id counts only if it is in the current key list, so stale ids fall through to
    // the next choice.
    val entryCategoryKey = remember(categoryKeys) {
        screenState.focusedCategory[AppRoute.LIVE]?.takeIf { it in categoryKeys }
            ?: screenState.selectedCategory[AppRoute.LIVE]?.takeIf { it in categoryKeys }
            ?: categoryKeys.firstOrNull()
    }
    // The requesters are rebuilt with fresh FocusRequester objects whenever the keys,
    // contentEntryRequester or entryCategoryKey change.
    val categoryRequesters = remember(categoryKeys, contentEntryRequester, entryCategoryKey) { categoryKeys.associateWith { FocusRequester() } }
    // This cache is reset for each category. Within one category it keeps one FocusRequester per
    // channel key.
    val channelRequesterCache = remember(selectedCategory.value) { mutableMapOf<String, FocusRequester>() }
    val channelKeys = remember(channels.value) { channels.value.map { it.key } }
    // Requesters are reused from the cache per key. When a page is appended, rows that already
    // exist keep the same requester, so focus on them is not lost.
    val channelRequesters = remember(channelKeys, channelRequesterCache) { channelKeys.associateWith { key -> channelRequesterCache.getOrPut(key) { FocusRequester() } } }
    // A one-element IntArray serves as a mutable box. Key handlers and onFocused write to it
    // without causing recomposition, and it resets to 0 when the category keys change.
    val categoryFocusedIndex = remember(categoryKeys) { intArrayOf(0) }
    val categoryFocusQueue = remember(categoryKeys) { DpadFocusQueue(navigationScope) }
    DisposableEffect(categoryFocusQueue) { categoryFocusEffect(categoryFocusQueue, this) }
    // This scrolls the category list to the entry category once per key set. When the entry key is
    // null or missing, indexOfFirst gives -1 and nothing scrolls.
    LaunchedEffect(categoryKeys) {
        val targetIndex = categories.indexOfFirst { it.id == entryCategoryKey }
        if (targetIndex >= 0) categoryListState.scrollToItem(targetIndex)
    }

    val exoPlayer = playerManager.player
    // The preview listener stays attached for as long as this player instance is shown. Disposing
    // the effect removes it.
    DisposableEffect(exoPlayer) { playerEffect(playerManager, previewReady, this) }
    // previewReady is recomputed when the playing item changes. A live item that is already ready
    // stays ready; otherwise the listener must report readiness first.
    LaunchedEffect(currentPlayback?.key, currentPlayback?.type) { previewReady.value = currentPlayback?.type == "live" && playerManager.player.playbackState == Player.STATE_READY }

    // This effect checks the selected category against the list. It waits until base categories
    // exist, so an empty first emission cannot replace a saved selection.
    LaunchedEffect(categories, baseCategories) {
        if (baseCategories.isEmpty()) return@LaunchedEffect
        val currentCategory = categories.firstOrNull { it.id == selectedCategory.value }
        // The selection is replaced when it is missing from the list, or when it is an adult
        // category while adult access is locked. Favourites are never treated as adult here.
        if (
            currentCategory == null ||
            (
                currentCategory.id != LIVE_FAVORITES_CATEGORY_ID &&
                    AdultContentPolicy.isAdult(currentCategory) &&
                    !adultAccessManager.isUnlocked()
                )
        ) {
            // The fallback is the first real category that is not adult, and favourites only when
            // every base category is adult. For example, with [favourites, A (adult), B] and
            // access locked, B is chosen.
            selectedCategory.value = categories
                .firstOrNull { it.id != LIVE_FAVORITES_CATEGORY_ID && !AdultContentPolicy.isAdult(it) }
                ?.id
                ?: LIVE_FAVORITES_CATEGORY_ID
        }
        // If the saved focused category is not in the list, it is replaced with the selection.
        // This gives later visits a valid entry point.
        if (screenState.focusedCategory[AppRoute.LIVE] !in categories.map { it.id }) {
            selectedCategory.value?.let { screenState.focusedCategory[AppRoute.LIVE] = it }
        }
    }
    // catalogRevision reloads the list after catalog changes, and categories.size catches the base
    // list arriving. The last key is the favourites set only while favourites are shown, so
    // toggling a favourite reloads only the favourites list.
    LaunchedEffect(
        selectedCategory.value,
        categories.size,
        catalogRevision,
        if (selectedCategory.value == LIVE_FAVORITES_CATEGORY_ID) liveFavoriteKeys else emptySet()
    ) {
        val category = selectedCategory.value ?: return@LaunchedEffect
        if (category.isBlank() || baseCategories.isEmpty()) return@LaunchedEffect
        // The saved scroll position may be reused only on the first load of this screen instance,
        // and only for the category it was saved with. This check must run before the next line
        // overwrites the saved category.
        val allowRestoringSavedPosition = loadedCategory.value == null && screenState.selectedCategory[AppRoute.LIVE] == category
        // While live playback runs, favourites is not written. This keeps the stored category as
        // the playing channel's own category, which persistPlayingSelection wrote.
        if (category != LIVE_FAVORITES_CATEGORY_ID || currentPlayback?.type != "live") {
            screenState.selectedCategory[AppRoute.LIVE] = category
        }
        // Switching categories resets scrolling to the top. A first load or a reload of the same
        // category starts from the saved index, with negative values clamped to 0.
        val switchingCategory = loadedCategory.value != null && loadedCategory.value != category
        val preservedLiveScrollIndex = if (switchingCategory) 0 else (screenState.scrollIndex[AppRoute.LIVE] ?: 0).coerceAtLeast(0)
        // Favourites come as one list with no paging, so the end-reached flag is set and the
        // paging effect skips them.
        channels.value = if (category == LIVE_FAVORITES_CATEGORY_ID) {
            liveLoadedPage.value = 0
            livePageLoading.value = false
            livePageEndReached.value = true
            // Favourite items can come from any category. The adult policy gets each item's
            // category name from this map, and an empty string when the category is unknown.
            val categoryNamesById = baseCategories.associate { it.id to it.name }
            var favoriteChannels = catalog.liveFavoriteItems()
            if (!adultAccessManager.isUnlocked()) {
                favoriteChannels = favoriteChannels.filter { item -> !AdultContentPolicy.isAdult(item, categoryNamesById[item.categoryId].orEmpty()) }
            }
            favoriteChannels
        } else {
            // Load every page up to the one holding the saved scroll position.
            val targetPage = preservedLiveScrollIndex / LIVE_PAGE_SIZE
            // Every page up to the saved row is loaded so the row exists to scroll to. For
            // example, a saved index of 450 gives targetPage 2, so pages 0 to 2 are fetched, with
            // room for 600 items.
            val restored = ArrayList<CatalogItemEntity>((targetPage + 1) * LIVE_PAGE_SIZE)
            val restoredKeys = HashSet<String>((targetPage + 1) * LIVE_PAGE_SIZE)
            var restoredPage = 0
            var reachedEnd = false
            // The loop stops early on an empty page or a short page (under 200 items). Both mark
            // the end.
            for (page in 0..targetPage) {
                val items = catalog.page("live", category, page, LIVE_PAGE_SIZE)
                if (items.isEmpty()) {
                    reachedEnd = true
                    break
                }
                // Keys are deduplicated across pages, so an item returned by two pages appears
                // only once.
                items.forEach { item ->
                    if (restoredKeys.add(item.key)) restored.add(item)
                }
                // restoredPage is the last page that returned items. If page 0 is empty, it stays
                // 0 and the end is marked.
                restoredPage = page
                if (items.size < LIVE_PAGE_SIZE) {
                    reachedEnd = true
                    break
                }
            }
            // The paging effect continues from restoredPage + 1.
            liveLoadedPage.value = restoredPage
            livePageLoading.value = false
            livePageEndReached.value = reachedEnd
            restored
        }
        // The persisted channel is the route's saved item, or else the catalog's last live
        // channel. Blank keys are ignored.
        val persistedChannelKey = screenState.selectedItem[AppRoute.LIVE]?.takeIf { it.isNotBlank() } ?: persistedLastLiveKey?.takeIf { it.isNotBlank() }
        val storedFocusedChannelKey = screenState.focusedItem[AppRoute.LIVE]
        // The selection is chosen in order: the playing channel, the persisted one, the last
        // focused one, then the first row. It is null only when the list is empty.
        selectedChannel.value = channels.value.firstOrNull { it.key == currentPlayback?.key }
            ?: channels.value.firstOrNull { it.key == persistedChannelKey }
            ?: channels.value.firstOrNull { it.key == storedFocusedChannelKey }
            ?: channels.value.firstOrNull()
        // Clearing the map stops schedules from the previous list from showing. The pane shows the
        // loading text until the launched refresh fills in an entry.
        epgScheduleMap.clear()
        // The refresh runs as a child of this effect, so the scroll steps below do not wait for
        // it. It is cancelled if the effect restarts.
        launch { refreshChannelSchedule(catalog, epgScheduleMap, this, channels, epgListCache, provisioning, selectedChannel.value?.key) }
        val selectedIndex = channels.value.indexOfFirst { it.key == selectedChannel.value?.key }
        // The selected channel is recorded as the focused item for the next visit.
        selectedChannel.value?.let { channel -> screenState.focusedItem[AppRoute.LIVE] = channel.key }
        if (channels.value.isNotEmpty()) {
            when {
                // A saved position is used only when it lies near the selection. For example,
                // selected 40 and saved 10 differ by 30, which is more than 8, so the list scrolls
                // to 37; selected 12 and saved 10 reuse the saved index and offset.
                allowRestoringSavedPosition && screenState.scrollIndex.containsKey(AppRoute.LIVE) -> {
                    val savedIndex = preservedLiveScrollIndex.coerceIn(0, channels.value.lastIndex)
                    val savedOffset = (screenState.scrollOffset[AppRoute.LIVE] ?: 0).coerceAtLeast(0)
                    if (selectedIndex >= 0 && abs(selectedIndex - savedIndex) > 8) channelListState.scrollToItem((selectedIndex - 3).coerceAtLeast(0))
                    else channelListState.scrollToItem(savedIndex, savedOffset)
                }
                // Scrolling to three rows above the selection leaves it a few rows below the top.
                // For example, selected 2 scrolls to 0.
                selectedIndex >= 0 -> channelListState.scrollToItem((selectedIndex - 3).coerceAtLeast(0))
                else -> channelListState.scrollToItem(0)
            }
        }
        // This is set only after loading and scrolling. Later runs then skip the saved position,
        // and a new category counts as switching.
        loadedCategory.value = category
        val selectedChannelForCategory = selectedChannel.value
        if (selectedChannelForCategory != null) {
            // The cached EPG entry is copied into the plain map so rows and the preview can read
            // it straight away.
            catalog.cachedCurrentEpg(selectedChannelForCategory)?.let {
                epgListCache[selectedChannelForCategory.key] = it
            }
            // Auto-play happens at most once per screen instance. It needs nothing playing and the
            // selected channel to be the persisted one, not just the first row. The flag is set
            // before playChannel so a rerun cannot start it again.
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
    // Channels and the category are keys, so a signal that could not be handled yet is tried again
    // once pages load or the category changes.
    LaunchedEffect(restorePlayingFocusSignal, currentPlayback?.key, currentPlayback?.categoryId, channels.value, selectedCategory.value) {
        // lastHandledRestoreSignal is updated only at the end. The early returns below therefore
        // leave the signal pending for a later run.
        if (restorePlayingFocusSignal <= 0 || restorePlayingFocusSignal == lastHandledRestoreSignal.value) return@LaunchedEffect
        val playing = currentPlayback?.takeIf { it.type == "live" } ?: return@LaunchedEffect
        // This acts only when the playing channel's own category is shown. In favourites it
        // returns early, because playing.categoryId is the real category.
        if (selectedCategory.value != playing.categoryId) return@LaunchedEffect
        if (channels.value.isEmpty()) return@LaunchedEffect
        val playingIndex = channels.value.indexOfFirst { it.key == playing.key }
        if (playingIndex < 0) return@LaunchedEffect
        selectedChannel.value = channels.value[playingIndex]
        catalog.rememberLastLiveChannel(channels.value[playingIndex])
        screenState.selectedCategory[AppRoute.LIVE] = playing.categoryId
        screenState.selectedItem[AppRoute.LIVE] = playing.key
        screenState.focusedItem[AppRoute.LIVE] = playing.key
        // Waiting two frames lets the list recompose with the new selection and attach row
        // requesters. runCatching catches the exception requestFocus throws when the row's
        // requester is not attached, for example when that row is not composed.
        withFrameNanos {}
        withFrameNanos {}
        runCatching { channelRequesters[playing.key]?.requestFocus() }
        lastHandledRestoreSignal.value = restorePlayingFocusSignal
    }
    // The first visible index and offset are written into ScreenStateStore on every change. The
    // next load of the same category can then restore them.
    LaunchedEffect(channelListState, selectedCategory.value) {
        snapshotFlow { channelListState.firstVisibleItemIndex to channelListState.firstVisibleItemScrollOffset }
            .distinctUntilChanged()
            .collect { (index, offset) ->
                screenState.scrollIndex[AppRoute.LIVE] = index
                screenState.scrollOffset[AppRoute.LIVE] = offset
            }
    }

    // This effect loads more pages as the user scrolls. It restarts per category and after catalog
    // changes, reacting to the index of the last visible row.
    LaunchedEffect(channelListState, selectedCategory.value, catalogRevision) {
        snapshotFlow { channelListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { lastVisibleIndex ->
                val category = selectedCategory.value ?: return@collect
                // Nothing is fetched for favourites, while a fetch is already running, or after
                // the end was reached.
                if (category == LIVE_FAVORITES_CATEGORY_ID || livePageLoading.value || livePageEndReached.value) return@collect
                // For example, with 400 rows loaded (last index 399), nothing happens until the
                // last visible row is at least 367.
                if (lastVisibleIndex < channels.value.lastIndex - LIVE_PAGE_PREFETCH_DISTANCE) return@collect
                livePageLoading.value = true
                val nextPage = liveLoadedPage.value + 1
                // The fetch runs on the IO dispatcher. livePageLoading was set first, so emissions
                // arriving meanwhile return early.
                val loadedPage = withContext(Dispatchers.IO) {
                    catalog.page("live", category, nextPage, LIVE_PAGE_SIZE)
                }
                // If the user switched category during the fetch, the result is dropped and only
                // the loading flag is cleared.
                if (selectedCategory.value != category) {
                    livePageLoading.value = false
                    return@collect
                }
                if (loadedPage.isEmpty()) {
                    livePageEndReached.value = true
                    livePageLoading.value = false
                    return@collect
                }
                // existingKeys starts with every loaded key, and add returns false for duplicates.
                // This filters out items already shown and also repeats within the page.
                val existingKeys = channels.value.mapTo(HashSet(channels.value.size + loadedPage.size)) { it.key }
                val appendedChannels = loadedPage.filter { item -> existingKeys.add(item.key) }
                if (appendedChannels.isNotEmpty()) {
                    // A new list is assigned rather than changing the old one, so the state change
                    // recomposes the channel rows.
                    channels.value = channels.value + appendedChannels
                }
                // The page counter moves forward even when every item was a duplicate. The same
                // page is therefore not fetched again.
                liveLoadedPage.value = nextPage
                livePageEndReached.value = loadedPage.size < LIVE_PAGE_SIZE
                livePageLoading.value = false
            }
    }

    // This effect restarts per category. collectLatest cancels the handling of an older focus
    // event when a newer one arrives, so selection lands where focus stops.
    LaunchedEffect(selectedCategory.value) {
        focusedChannelEvents.receiveAsFlow().collectLatest { (targetCategoryId, focusedChannel) ->
            handleFocusedChannel(selectedCategory, selectedChannel, targetCategoryId to focusedChannel)
        }
    }

    // The schedule is refreshed whenever the selected channel's key changes. collectLatest cancels
    // a fetch for a channel that is no longer selected.
    LaunchedEffect(selectedCategory.value, channels.value) {
        snapshotFlow { selectedChannel.value?.key }
            .distinctUntilChanged()
            .collectLatest { key -> refreshChannelSchedule(catalog, epgScheduleMap, this, channels, epgListCache, provisioning, key) }
    }

    // In favourites, the name shown is the selected channel's own category, looked up in the base
    // list. It is empty when nothing matches.
    val selectedCategoryName = (if (selectedCategory.value != LIVE_FAVORITES_CATEGORY_ID) categories.firstOrNull { it.id == selectedCategory.value }?.name else selectedChannel.value?.let { channel -> baseCategories.firstOrNull { it.id == channel.categoryId }?.name }).orEmpty()
    // The quick EPG source is the plain cache first, then the catalog's cached current entry.
    val selectedEpg = selectedChannel.value?.let { epgListCache[it.key] ?: catalog.cachedCurrentEpg(it) }
    // The schedule counts as resolved once the map holds the key, even if the list is empty.
    val selectedScheduleResolved = selectedChannel.value?.key?.let(epgScheduleMap::containsKey) == true
    val selectedSchedule = selectedChannel.value?.key?.let(epgScheduleMap::get).orEmpty()
    val now = System.currentTimeMillis()
    // The current program is the schedule entry where start ≤ now < end. Without one, the quick
    // entry is used. now is read during composition, so this only updates on recomposition.
    val nowProgram = selectedSchedule.firstOrNull { it.startMs <= now && it.endMs > now } ?: selectedEpg
    // These are the first two entries that start after now, in the schedule's own order.
    val upcomingPrograms = selectedSchedule.filter { it.startMs > now }.take(2)
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // Screens narrower than 850dp get tighter padding and gaps.
    val outerPadding = if (screenWidthDp < 850) 14.dp else 20.dp
    val leftGap = if (screenWidthDp < 850) 10.dp else 16.dp
    val rightGap = if (screenWidthDp < 850) 12.dp else 18.dp
    // The category pane takes 18% of the width, kept between 150 and 222dp. For example, 960dp
    // gives 172.8dp and 1280dp gives 230.4dp, which is clamped to 222dp.
    val categoryWidth = (screenWidthDp * 0.18f).coerceIn(150f, 222f).dp
    // The preview pane takes 32% of the width, kept between 240 and 420dp. For example, 960dp
    // gives 307.2dp and 700dp gives 224dp, which is raised to 240dp.
    val previewWidth = (screenWidthDp * 0.32f).coerceIn(240f, 420f).dp

        ScreenBackground(backgroundImageUrl = backgroundUrl, overlayColor = Color.Transparent) {
            LiveScreenContent(
                outerPadding = outerPadding,
                adultAccessManager = adultAccessManager,
                categoryPaneWidth = categoryWidth,
                leftGap = leftGap,
                rightGap = rightGap,
                previewPaneWidth = previewWidth,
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
                currentProgram = nowProgram,
                selectedScheduleResolved = selectedScheduleResolved,
                upcomingPrograms = upcomingPrograms,
                playerBuffering = playerBuffering,
                playerRecovering = playerRecovering,
                recoveryMessage = recoveryMessage
            )
        }

}

/**
 * This is the id of the synthetic favourites category. Every favourites check compares
 * selectedCategory or a category id against it.
 */
private const val LIVE_FAVORITES_CATEGORY_ID = "__live_favorites__"
/**
 * Each catalog.page call asks for this many channels. A page returning fewer marks the end of the
 * category.
 */
private const val LIVE_PAGE_SIZE = 200

/**
 * Any of the three events ends the "not ready" state. On error, the loading overlay hides and the
 * failure panel takes over.
 */
private class PreviewPlayerListener(
    private val previewReady: MutableState<Boolean>,
) : Player.Listener {
    override fun onRenderedFirstFrame() {
        previewReady.value = true
    }

    /**
     * Loading stopping counts as ready, even if no frame has rendered yet.
     */
    override fun onIsLoadingChanged(isLoading: Boolean) {
        if (!isLoading) previewReady.value = true
    }

    override fun onPlayerError(error: PlaybackException) {
        previewReady.value = true
    }
}

/**
 * At dispose time this reads playerManager.player again to remove the listener.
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
    // The listener is added on entry, and the returned disposer removes it when the effect leaves.
    val listener = PreviewPlayerListener(previewReady)
    playerManager.player.addListener(listener)
    return PlayerListenerDisposer(playerManager, listener)
}

// Focuses the selected channel, falling back to the first one when none is selected.
internal fun CoroutineScope.focusChannels(
    channels: MutableState<List<CatalogItemEntity>>,
    selectedChannel: MutableState<CatalogItemEntity?>,
    channelListState: LazyListState,
    channelRequesters: MutableMap<String, FocusRequester>,
    focusMoveJob: MutableState<Job?>,
) {
    // The index of the selected channel is used, or 0 when nothing matches. The key is null only
    // for an empty list, and then no focus move is launched.
    val loadedChannels = channels.value
    val selectedIndex = loadedChannels
        .indexOfFirst { it.key == selectedChannel.value?.key }
        .takeIf { it >= 0 } ?: 0
    val selectedChannelKey = loadedChannels.getOrNull(selectedIndex)?.key
    if (selectedChannelKey != null) {
        moveFocus(this, focusMoveJob) {
            DpadNavigation.focusListItem(channelListState, selectedIndex, channelRequesters[selectedChannelKey])
        }
    }
}

private fun chooseCategory(
    adultAccessManager: AdultAccessManager,
    selectedCategory: MutableState<String?>,
    pendingAdultCategory: MutableState<String?>,
    category: CategoryEntity,
) {
    // Favourites is checked first, so it is never PIN-gated. A locked adult category is only
    // parked in pendingAdultCategory, which opens the PIN dialog.
    when {
        category.id == LIVE_FAVORITES_CATEGORY_ID -> {
            selectedCategory.value = LIVE_FAVORITES_CATEGORY_ID
        }

        AdultContentPolicy.isAdult(category) && !adultAccessManager.isUnlocked() -> {
            pendingAdultCategory.value = category.id
        }

        else -> selectedCategory.value = category.id
    }
}

internal fun toggleLiveFavorite(
    catalog: CatalogRepository,
    channel: CatalogItemEntity,
) {
    catalog.toggleLiveFavorite(channel)
}

/**
 * This writes the channel's own category, never the favourites id, so the next visit opens the
 * category the channel belongs to.
 */
internal fun persistPlayingSelection(
    screenState: ScreenStateStore,
    catalog: CatalogRepository,
    channel: CatalogItemEntity,
) {
    screenState.selectedCategory[AppRoute.LIVE] = channel.categoryId
    screenState.selectedItem[AppRoute.LIVE] = channel.key
    catalog.rememberLastLiveChannel(channel)
}

internal fun playChannel(
    provisioning: IptvProvisioning,
    epgListCache: Map<String, EpgNow>,
    catalog: CatalogRepository,
    playerManager: PlayerManager,
    selectedCategory: MutableState<String?>,
    selectedChannel: MutableState<CatalogItemEntity?>,
    screenState: ScreenStateStore,
    previewReady: MutableState<Boolean>,
    channel: CatalogItemEntity,
) {
    // When playing from favourites, the favourites list stays shown. Otherwise, selecting the
    // channel's category reruns the load effect if it differs from the current one.
    val currentCategory = selectedCategory.value
    val preserveFavoritesCategory = currentCategory == LIVE_FAVORITES_CATEGORY_ID
    selectedChannel.value = channel
    if (!preserveFavoritesCategory) {
        selectedCategory.value = channel.categoryId
    }
    // The selection is persisted before the URL is built, so it is saved even when no stream URL
    // can be built.
    persistPlayingSelection(screenState, catalog, channel)
    val url = StreamUrlFactory.forItem(provisioning, channel)
    // With a blank URL, nothing is sent to the player, and whatever was playing keeps running.
    if (url.isNotBlank()) {
        // previewReady is cleared before playLive so the loading overlay shows until the listener
        // sees a first frame, loading ending, or an error.
        previewReady.value = false
        val currentProgram = epgListCache[channel.key] ?: catalog.cachedCurrentEpg(channel)
        playerManager.playLive(
            PlaybackTarget(
                key = channel.key,
                title = channel.title,
                url = url,
                type = "live",
                subtitle = currentProgram?.let {
                    // The subtitle joins time and title with two spaces and drops blank parts. For
                    // example, "20:00" with "News" gives "20:00  News". With no EPG entry the
                    // subtitle is empty.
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

// Cancels any pending focus move before launching the new one.
internal fun moveFocus(
    navigationScope: CoroutineScope,
    focusMoveJob: MutableState<Job?>,
    block: suspend () -> Unit,
) {
    focusMoveJob.value?.cancel()
    focusMoveJob.value = navigationScope.launch { block() }
}

// Returns whether the key event is consumed; moving past the end is swallowed, moving before the start is not.
internal fun moveCategory(
    categoryFocusQueue: DpadFocusQueue,
    categoryFocusedIndex: IntArray,
    categories: List<CategoryEntity>,
    categoryListState: LazyListState,
    categoryRequesters: Map<String, FocusRequester>,
    delta: Int,
): Boolean {
    // The queue supplies the index to move from, given the last focused index. delta is -1 for up
    // and +1 for down.
    val target = categoryFocusQueue.currentIndex(categoryFocusedIndex[0]) + delta
    if (target !in categories.indices) return delta > 0
    // The queue runs the focus move to the target index. focusListItem receives the list state,
    // the index and that row's requester.
    categoryFocusQueue.moveTo(target) { index ->
        DpadNavigation.focusListItem(categoryListState, index, categoryRequesters[categories[index].id])
    }
    return true
}

internal fun focusCategories(
    categories: List<CategoryEntity>,
    selectedCategory: MutableState<String?>,
    categoryListState: LazyListState,
    categoryRequesters: Map<String, FocusRequester>,
    navigationScope: CoroutineScope,
    focusMoveJob: MutableState<Job?>,
) {
    // The target is the selected category, or row 0 when the selection is not in the list. An
    // empty list returns without moving.
    val index = categories.indexOfFirst { it.id == selectedCategory.value }
        .takeIf { it >= 0 } ?: 0
    val id = categories.getOrNull(index)?.id ?: return
    moveFocus(navigationScope, focusMoveJob) {
        DpadNavigation.focusListItem(categoryListState, index, categoryRequesters[id])
    }
}

// Content laid over the live screen background: the category pane, the channel list
// and the preview pane, plus the adult PIN dialog.
@Composable
private fun BoxScope.LiveScreenContent(
    outerPadding: Dp,
    adultAccessManager: AdultAccessManager,
    categoryPaneWidth: Dp,
    leftGap: Dp,
    rightGap: Dp,
    previewPaneWidth: Dp,
    contentEntryRequester: FocusRequester?,
    categoryRequesters: Map<String, FocusRequester>,
    entryCategoryKey: String?,
    navigationScope: CoroutineScope,
    channelListState: LazyListState,
    channelRequesters: Map<String, FocusRequester>,
    categoryFocusQueue: DpadFocusQueue,
    categoryFocusedIndex: IntArray,
    categories: List<CategoryEntity>,
    categoryListState: LazyListState,
    topNavRequester: FocusRequester?,
    screenState: ScreenStateStore,
    channels: MutableState<List<CatalogItemEntity>>,
    selectedChannel: MutableState<CatalogItemEntity?>,
    focusMoveJob: MutableState<Job?>,
    selectedCategory: MutableState<String?>,
    pendingAdultCategory: MutableState<String?>,
    epgListCache: MutableMap<String, EpgNow>,
    catalog: CatalogRepository,
    liveFavoriteKeys: Set<String>,
    currentPlayback: PlaybackTarget?,
    rawCategories: List<CategoryEntity>,
    selectedCategoryName: String,
    onOpenFullscreen: () -> Unit,
    provisioning: IptvProvisioning,
    playerManager: PlayerManager,
    focusedChannelEvents: Channel<Pair<String, CatalogItemEntity>>,
    channelFocusQueue: DpadFocusQueue,
    previewRequester: FocusRequester,
    pendingAdultChannel: MutableState<CatalogItemEntity?>,
    previewReady: MutableState<Boolean>,
    playerFailure: String?,
    currentProgram: EpgNow?,
    selectedScheduleResolved: Boolean,
    upcomingPrograms: List<EpgNow>,
    playerBuffering: Boolean,
    playerRecovering: Boolean,
    recoveryMessage: String,
) {
    // The row holds three columns: a fixed-width category pane, a channel column that takes the
    // remaining width, and a fixed-width preview pane.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(outerPadding, 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier
                .width(categoryPaneWidth)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            UltraText("CATEGORIAS", size = 11, color = UltraColors.muted, bold = true)
            Spacer(Modifier.height(8.dp))
            // contentEntryRequester is placed on the list so outer navigation can enter it.
            // focusRestorer sends focus that re-enters the group to the entry category's
            // requester, or to the default requester when there is none.
            val categoryListModifier = Modifier
                .then(contentEntryRequester?.let { Modifier.focusRequester(it) } ?: Modifier)
                .focusRestorer(entryCategoryKey?.let { categoryRequesters[it] } ?: FocusRequester.Default)
                .focusGroup()
                .onPreviewKeyEvent { event ->
                    when {
                        // The queue decides first whether this handler should act. When it says
                        // no, the event passes through unhandled.
                        !categoryFocusQueue.shouldConsume(event) -> false
                        event.type != KeyEventType.KeyDown -> false
                        // Up acts only below row 0; at row 0 it falls through to false, so the
                        // row's own up target (the top nav) handles it. The index changes before
                        // focus arrives, so repeated presses step from the intended row.
                        event.key == Key.DirectionUp && categoryFocusedIndex[0] > 0 -> categories.getOrNull(categoryFocusedIndex[0] - 1)?.id?.let { categoryKey ->
                            categoryFocusedIndex[0] = categoryFocusedIndex[0] - 1
                            navigationScope.launch {
                                categoryListState.animateScrollToItem(categoryFocusedIndex[0])
                                categoryRequesters[categoryKey]?.requestFocus()
                            }
                        } != null
                        // launch returns a Job, so the "!= null" result is true exactly when a
                        // neighbouring category exists. Down on the last row returns false.
                        event.key == Key.DirectionDown -> categories.getOrNull(categoryFocusedIndex[0] + 1)?.id?.let { categoryKey ->
                            categoryFocusedIndex[0] = categoryFocusedIndex[0] + 1
                            navigationScope.launch {
                                categoryListState.animateScrollToItem(categoryFocusedIndex[0])
                                categoryRequesters[categoryKey]?.requestFocus()
                            }
                        } != null
                        event.key == Key.DirectionLeft -> false
                        // Right scrolls to the selected channel, or row 0, then focuses it. It is
                        // consumed even when the channel list is empty.
                        event.key == Key.DirectionRight -> {
                            val selectedIndex = channels.value.indexOfFirst { it.key == selectedChannel.value?.key }.coerceAtLeast(0)
                            focusMoveJob.value?.cancel()
                            focusMoveJob.value = navigationScope.launch {
                                channelListState.scrollToItem(selectedIndex)
                                channelRequesters[channels.value.getOrNull(selectedIndex)?.key]?.requestFocus()
                            }
                            true
                        }
                        else -> false
                    }
                }
            LazyColumn(modifier = categoryListModifier, state = categoryListState) {
                categoryRowsContent(
                    adultAccessManager = adultAccessManager,
                    categoryRequesters = categoryRequesters,
                    topNavRequester = topNavRequester,
                    channelRequesters = channelRequesters,
                    categoryFocusedIndex = categoryFocusedIndex,
                    screenState = screenState,
                    selectedCategory = selectedCategory,
                    selectedChannel = selectedChannel,
                    channels = channels,
                    pendingAdultCategory = pendingAdultCategory,
                    categories = categories,
                )
            }
        }
        Spacer(Modifier.width(leftGap))
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            UltraText("CANAIS", size = 11, color = UltraColors.muted, bold = true)
            Spacer(Modifier.height(8.dp))
            // With no channels, only a message is shown. Right from the categories then finds no
            // requester to focus.
            if (channels.value.isEmpty()) {
                UltraText("Nenhum canal nesta categoria.", size = 13, color = UltraColors.muted)
            } else {
                LazyColumn(
                    state = channelListState,
                    modifier = Modifier.onPreviewKeyEvent { event ->
                        when {
                            event.type != KeyEventType.KeyDown -> false
                            // Left returns to the selected category's row, or row 0 when the
                            // selection is not in the list. The event is always consumed.
                            event.key == Key.DirectionLeft -> {
                                val index = categories.indexOfFirst { it.id == selectedCategory.value }.coerceAtLeast(0)
                                focusMoveJob.value?.cancel()
                                focusMoveJob.value = navigationScope.launch {
                                    categoryListState.scrollToItem(index)
                                    categories.getOrNull(index)?.let { categoryRequesters[it.id] }?.requestFocus()
                                }
                                true
                            }
                            else -> false
                        }
                    },
                ) {
                    channelRowsContent(
                        channels = channels,
                        epgListCache = epgListCache,
                        catalog = catalog,
                        channelRequesters = channelRequesters,
                        categoryRequesters = categoryRequesters,
                        topNavRequester = topNavRequester,
                        rawCategories = rawCategories,
                        selectedCategoryName = selectedCategoryName,
                        adultAccessManager = adultAccessManager,
                        currentPlayback = currentPlayback,
                        screenState = screenState,
                        onOpenFullscreen = onOpenFullscreen,
                        provisioning = provisioning,
                        playerManager = playerManager,
                        focusedChannelEvents = focusedChannelEvents,
                        channelFocusQueue = channelFocusQueue,
                        channelListState = channelListState,
                        previewRequester = previewRequester,
                        selectedCategory = selectedCategory,
                        liveFavoriteKeys = liveFavoriteKeys,
                        selectedChannel = selectedChannel,
                        pendingAdultChannel = pendingAdultChannel,
                        previewReady = previewReady,
                    )
                }
            }
        }
        Spacer(Modifier.width(rightGap))
        Column(
            modifier = Modifier
                .width(previewPaneWidth)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            TvFocusableBox(
                onClick = {
                    if (playerFailure != null) {
                        playerManager.retry()
                    } else if (!currentPlayback?.title.isNullOrBlank()) {
                        onOpenFullscreen()
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .onPreviewKeyEvent { event ->
                        when {
                            event.type != KeyEventType.KeyDown -> false
                            // Left returns focus to the selected channel row, scrolling the list
                            // to it first.
                            event.key == Key.DirectionLeft -> {
                                val selectedIndex = channels.value.indexOfFirst { it.key == selectedChannel.value?.key }.coerceAtLeast(0)
                                focusMoveJob.value?.cancel()
                                focusMoveJob.value = navigationScope.launch {
                                    channelListState.scrollToItem(selectedIndex)
                                    channelRequesters[channels.value.getOrNull(selectedIndex)?.key]?.requestFocus()
                                }
                                true
                            }
                            else -> false
                        }
                    },
                focusedScale = 1f,
                cornerRadius = 10.dp,
                focusedBorderColor = UltraColors.red,
                containerColor = Color.Black,
                focusRequester = previewRequester,
                // Falls back to the first channel's requester when no channel is selected.
                leftRequester = selectedChannel.value?.let { channelRequesters[it.key] }
                    ?: channelRequesters[channels.value.firstOrNull()?.key],
                upRequester = topNavRequester,
            ) {
                LivePlayer(
                    playerManager = playerManager,
                    error = playerFailure,
                    currentTitle = currentPlayback?.title,
                    buffering = playerBuffering,
                    ready = previewReady.value,
                    recovering = playerRecovering,
                    recoveryMessage = recoveryMessage,
                )
            }
            Spacer(Modifier.height(12.dp))
            // The title falls back from the selected channel to the playing item, then to a
            // placeholder.
            UltraText(
                selectedChannel.value?.title ?: currentPlayback?.title ?: "Selecione um canal",
                size = 18,
                bold = true,
                maxLines = 2,
            )
            Spacer(Modifier.height(4.dp))
            UltraText("AO VIVO • OK para tela cheia", size = 10, color = UltraColors.muted)
            Spacer(Modifier.height(12.dp))
            // Three states are shown: a current program, a loading text until the schedule is
            // resolved, and then a notice that no EPG exists.
            when {
                currentProgram != null -> EpgBlock("AGORA", currentProgram, Color.White, UltraColors.muted, 3)
                !selectedScheduleResolved -> UltraText("Carregando programação...", size = 10, color = UltraColors.muted)
                else -> UltraText("EPG não disponível", size = 10, color = UltraColors.muted)
            }
            if (upcomingPrograms.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                UltraText("PRÓXIMOS", size = 11, color = UltraColors.muted, bold = true)
                Spacer(Modifier.height(6.dp))
                upcomingPrograms.forEach {
                    UpcomingEpgRow(it)
                    Spacer(Modifier.height(6.dp))
                }
            }
        }
    }

    // Adult PIN gate, shown while an adult category or channel is waiting for the PIN.
    if (pendingAdultCategory.value != null || pendingAdultChannel.value != null) {
        // Dismissing clears both pending holders. Unlocking selects the pending category, which
        // reruns the load effect, and plays the pending channel through playChannel.
        AdultPinDialog(
            manager = adultAccessManager,
            onDismiss = {
                pendingAdultCategory.value = null
                pendingAdultChannel.value = null
            },
            onUnlocked = {
                pendingAdultCategory.value?.let { pendingCategory ->
                    selectedCategory.value = pendingCategory
                    pendingAdultCategory.value = null
                }
                pendingAdultChannel.value?.let { pendingChannel ->
                    playChannel(provisioning, epgListCache, catalog, playerManager, selectedCategory, selectedChannel, screenState, previewReady, pendingChannel)
                    pendingAdultChannel.value = null
                }
            },
        )
    }
}

@Composable
private fun EpgBlock(
    heading: String,
    program: EpgNow,
    titleColor: Color,
    bodyColor: Color,
    maxDescriptionLines: Int,
) {
    UltraText(heading, size = 11, color = UltraColors.muted, bold = true)
    Spacer(Modifier.height(4.dp))
    // Blank parts are dropped from the heading line, so a program with no time label shows only
    // its title.
    UltraText(listOf(program.timeLabel, program.title).filter { it.isNotBlank() }.joinToString("  "), size = 12, color = titleColor, bold = true, maxLines = 2)
    if (program.description.isNotBlank()) {
        Spacer(Modifier.height(4.dp))
        UltraText(program.description, size = 10, color = bodyColor, maxLines = maxDescriptionLines)
    }
}

@Composable
private fun UpcomingEpgRow(program: EpgNow) {
    // Each upcoming entry shows its time, a one-line title and up to two lines of description on a
    // tinted background.
    Column(Modifier.fillMaxWidth().background(Color(0x3311141C)).padding(horizontal = 10.dp, vertical = 8.dp)) {
        UltraText(program.timeLabel, size = 10, color = UltraColors.red, bold = true)
        Spacer(Modifier.height(2.dp))
        UltraText(program.title, size = 11, color = Color.White, bold = true, maxLines = 1)
        if (program.description.isNotBlank()) {
            Spacer(Modifier.height(2.dp))
            UltraText(program.description, size = 9, color = UltraColors.muted, maxLines = 2)
        }
    }
}

/** Cancels the channel queue's pending move when the queue is replaced or the screen leaves. */
private fun channelFocusQueueEffect(queue: DpadFocusQueue, scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose { queue.cancel() }

/** Cancels the category queue's pending move when the queue is replaced or the screen leaves. */
private fun categoryFocusEffect(queue: DpadFocusQueue, scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose { queue.cancel() }

/**
 * playerEffect keeps the DisposableEffect call in LiveScreen short by forwarding to
 * observePreviewReady.
 */
private fun playerEffect(
    playerManager: PlayerManager,
    previewReady: MutableState<Boolean>,
    scope: DisposableEffectScope,
): DisposableEffectResult = scope.observePreviewReady(playerManager, previewReady)

/**
 * This forwards the focus event to selectChannelAfterDelay, passing the pair first and then the
 * two state holders.
 */
private suspend fun handleFocusedChannel(
    selectedCategory: MutableState<String?>,
    selectedChannel: MutableState<CatalogItemEntity?>,
    focused: Pair<String, CatalogItemEntity>,
) = selectChannelAfterDelay(focused, selectedCategory, selectedChannel)

/**
 * This forwards the key, catalog, schedule map, channels, cache and provisioning to prefetchEpg.
 */
private suspend fun refreshChannelSchedule(
    catalog: CatalogRepository,
    epgScheduleMap: SnapshotStateMap<String, List<EpgNow>>,
    scope: CoroutineScope,
    channels: MutableState<List<CatalogItemEntity>>,
    epgListCache: MutableMap<String, EpgNow>,
    provisioning: IptvProvisioning,
    key: String?,
) = prefetchEpg(key, catalog, epgScheduleMap, channels, epgListCache, provisioning)

/**
 * The category rows: choosing one selects it, or parks a locked adult category for the PIN.
 * Right goes to the selected channel (or the first one), up from the first row to the top nav.
 */
private fun LazyListScope.categoryRowsContent(
    adultAccessManager: AdultAccessManager,
    categoryRequesters: Map<String, FocusRequester>,
    topNavRequester: FocusRequester?,
    channelRequesters: Map<String, FocusRequester>,
    categoryFocusedIndex: IntArray,
    screenState: ScreenStateStore,
    selectedCategory: MutableState<String?>,
    selectedChannel: MutableState<CatalogItemEntity?>,
    channels: MutableState<List<CatalogItemEntity>>,
    pendingAdultCategory: MutableState<String?>,
    categories: List<CategoryEntity>,
) {
    // Rows are keyed by category id so each row keeps its state when the list changes.
    itemsIndexed(categories, key = { _, category -> category.id }) { index, category ->
        val adult = category.id != LIVE_FAVORITES_CATEGORY_ID && AdultContentPolicy.isAdult(category)
        // Only row 0 points up to the top nav. Right goes to the selected channel, or the first
        // one. Gaining focus records the row index and the focused category for the next visit.
        TvFocusableBox(
            onClick = { chooseCategory(adultAccessManager, selectedCategory, pendingAdultCategory, category) },
            modifier = Modifier.fillMaxWidth().height(38.dp).padding(vertical = 2.dp),
            radius = 8.dp,
            padding = PaddingValues(horizontal = 10.dp),
            requester = categoryRequesters[category.id],
            focusUp = if (index == 0) topNavRequester else null,
            focusRight = selectedChannel.value?.let { channelRequesters[it.key] }
                ?: channels.value.firstOrNull()?.let { channelRequesters[it.key] },
            onFocused = {
                categoryFocusedIndex[0] = index
                screenState.focusedCategory[AppRoute.LIVE] = category.id
            },
        ) { focused ->
            CategoryItemContent(category, focused, adult, adultAccessManager, selectedCategory)
        }
    }
}

/**
 * The channel rows. Focusing a row selects it after a short wait; OK plays it (or opens
 * fullscreen when it already plays); a long press toggles it as a favorite.
 */
private fun LazyListScope.channelRowsContent(
    channels: MutableState<List<CatalogItemEntity>>,
    epgListCache: MutableMap<String, EpgNow>,
    catalog: CatalogRepository,
    channelRequesters: Map<String, FocusRequester>,
    categoryRequesters: Map<String, FocusRequester>,
    topNavRequester: FocusRequester?,
    rawCategories: List<CategoryEntity>,
    selectedCategoryName: String,
    adultAccessManager: AdultAccessManager,
    currentPlayback: PlaybackTarget?,
    screenState: ScreenStateStore,
    onOpenFullscreen: () -> Unit,
    provisioning: IptvProvisioning,
    playerManager: PlayerManager,
    focusedChannelEvents: Channel<Pair<String, CatalogItemEntity>>,
    channelFocusQueue: DpadFocusQueue,
    channelListState: LazyListState,
    previewRequester: FocusRequester,
    selectedCategory: MutableState<String?>,
    liveFavoriteKeys: Set<String>,
    selectedChannel: MutableState<CatalogItemEntity?>,
    pendingAdultChannel: MutableState<CatalogItemEntity?>,
    previewReady: MutableState<Boolean>,
) {
    // Rows are keyed by channel key, matching channelRequesters, so appended pages do not disturb
    // existing rows.
    itemsIndexed(channels.value, key = { _, channel -> channel.key }) { index, channel ->
        val rawCategoriesState = rememberUpdatedState(rawCategories)
        val currentPlaybackState = rememberUpdatedState(currentPlayback)
        // Each row gets its own scope, used by its scroll-on-focus action.
        val rowScope = rememberCoroutineScope()
        // Gaining focus scrolls the row into view, records it as the focused item, and posts it
        // for delayed selection. Left goes to the selected category's row and right goes to the
        // preview.
        TvFocusableBox(
            onClick = channelClick(
                channel, selectedCategoryName, adultAccessManager, onOpenFullscreen, selectedChannel, selectedCategory,
                rawCategoriesState, pendingAdultChannel, currentPlaybackState, screenState, catalog, provisioning,
                epgListCache, playerManager, previewReady,
            ),
            modifier = Modifier.fillMaxWidth().height(52.dp).padding(vertical = 2.dp),
            radius = 8.dp,
            padding = PaddingValues(horizontal = 10.dp),
            requester = channelRequesters[channel.key],
            focusLeft = selectedCategory.value?.let { categoryRequesters[it] },
            focusRight = previewRequester,
            onDpadUp = channelDpadUp(channelFocusQueue, index, topNavRequester, channelListState, channelRequesters, channels),
            onDpadDown = {
                val current = channelFocusQueue.currentIndex(index)
                if (current < channels.value.lastIndex) {
                    // Down starts from the queue's current index, which may already be ahead of
                    // this row, and moves one step. It is always consumed, so down on the last row
                    // does nothing.
                    channelFocusQueue.moveTo(current + 1, channelFocusMover(channelListState, channelRequesters, channels))
                }
                true
            },
            onFocused = {
                ChannelScrollAction(channelListState, index, rowScope).invoke()
                screenState.focusedItem[AppRoute.LIVE] = channel.key
                focusedChannelEvents.trySend(selectedCategory.value.orEmpty() to channel)
            },
            onLongClick = { toggleLiveFavorite(catalog, channel) },
        ) { focused ->
            with(ChannelRowContent(epgListCache, channel, liveFavoriteKeys, channel.key == currentPlayback?.key)) {
                invoke(focused)
            }
        }
    }
}

/**
 * The preview: the shared player's video, a buffering layer while a channel loads or recovers,
 * and the failure panel over both.
 */
@Composable
private fun BoxScope.LivePlayer(
    playerManager: PlayerManager,
    error: String?,
    currentTitle: String?,
    buffering: Boolean,
    ready: Boolean,
    recovering: Boolean,
    recoveryMessage: String,
) {
    // The video surface is always composed. The overlay and the failure panel are drawn over it.
    PlayerPane(playerManager.player, Modifier.fillMaxSize(), false)
    // The overlay shows when there is no error, something was requested, and the player is
    // buffering or not ready yet. It shows the recovery message while recovering.
    PlayerBufferingOverlay(
        visible = error == null && currentTitle != null && (buffering || !ready),
        message = if (recovering) recoveryMessage else "Carregando canal...",
    )
    // The failure panel is drawn last, covering video and overlay. OK reaches playerManager.retry
    // through the preview's onClick.
    if (error != null) {
        Box(
            modifier = Modifier.fillMaxSize().background(Color(0xF0101018)).padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                UltraText(error, size = 13)
                Spacer(modifier = Modifier.height(12.dp))
                UltraText("OK para tentar novamente", color = UltraColors.red, size = 14, bold = true)
            }
        }
    }
}
