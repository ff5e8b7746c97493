/*
 * The live TV screen lays out three panes side by side: categories, the channels of the selected
 * category, and a focusable player preview. The selected category, selected channel and loaded
 * channel list are held as state in LiveScreen and passed into the panes, which write to them on
 * click. LaunchedEffects react to those writes by loading the category's channels and starting
 * live playback of the chosen channel. Adult-flagged items clicked while access is locked are
 * parked in pending state, which opens a PIN dialog whose unlock applies the same selection. The
 * preview box retries after a player failure or otherwise opens fullscreen, while its overlay
 * shows loading until playback is present and not buffering.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.core.provisioning.StreamUrlFactory
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.ui.components.AdultPinDialog
import br.com.torrevia.iptv.ui.components.PlayerBufferingOverlay
import br.com.torrevia.iptv.ui.components.PlayerPane
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.TvListItem
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

/**
 * Owns every piece of screen state and shares it with the panes as MutableState, so each pane
 * changes selection by writing to it rather than through callbacks.
 */
@Composable
fun LiveScreen(
    provisioning: IptvProvisioning,
    catalog: CatalogRepository,
    playerManager: PlayerManager,
    screenState: ScreenStateStore,
    dpadFocusQueue: DpadFocusQueue,
    adultAccessManager: AdultAccessManager,
    onOpenFullscreen: () -> Unit,
) {
    val categoryListState = rememberLazyListState()
    val channelListState = rememberLazyListState()
    val previewRequester = remember { FocusRequester() }
    // Because remember has no keys, the first queue passed in is kept, and a different
    // dpadFocusQueue on a later recomposition is ignored.
    val channelFocusQueue = remember { dpadFocusQueue }
    // Requesters are created lazily per item key by the panes and stay in these maps across
    // recompositions, so an item keeps the same FocusRequester while it scrolls in and out.
    val categoryRequesters = remember { mutableMapOf<String, FocusRequester>() }
    val channelRequesters = remember { mutableMapOf<String, FocusRequester>() }
    // Last focused category index, kept across recompositions.
    val categoryFocusedIndex = remember { IntArray(1) }

    // The empty initial values mean the first frames render empty panes until the flows emit.
    val rawCategories = catalog.liveCategories(provisioning).collectAsState(initial = emptyList())
    val liveFavoriteKeys = catalog.liveFavoriteKeys().collectAsState(initial = emptySet())
    val currentPlayback = playerManager.current.collectAsState()
    val playerBuffering = playerManager.buffering.collectAsState()
    val playerFailure = playerManager.failure.collectAsState()
    val recoveryMessage = playerManager.recoveryMessage.collectAsState()
    val playerRecovering = playerManager.recovering.collectAsState()

    // Null means no explicit choice yet, so the first category is used as the fallback.
    val selectedCategory = remember { mutableStateOf<String?>(null) }
    val selectedChannel = remember { mutableStateOf<String?>(null) }
    val channels = remember { mutableStateOf<List<CatalogItemEntity>>(emptyList()) }
    val pendingAdultCategory = remember { mutableStateOf<CategoryEntity?>(null) }
    val pendingAdultChannel = remember { mutableStateOf<CatalogItemEntity?>(null) }
    val previewReady = remember { mutableStateOf(false) }

    val categories = rawCategories.value
    // Example: with categories [News, Sports] and nothing chosen, this is "News", and clicking
    // Sports later makes it "Sports".
    val selectedCategoryName = selectedCategory.value ?: categories.firstOrNull()?.name.orEmpty()

    // Keyed on the name, so changing the category cancels any unfinished load and replaces the
    // list with the new category's channels.
    LaunchedEffect(selectedCategoryName) {
        channels.value = catalog.liveChannels(provisioning, selectedCategoryName)
    }
    // The preview plays the selected channel, so selecting another one switches the stream.
    LaunchedEffect(selectedChannel.value) {
        // Returns without playing when nothing is selected or the id is not in the current list,
        // for example just after a category change emptied it. Because the effect is keyed only on
        // the id, re-selecting the same id does not restart playback.
        val channel = channels.value.firstOrNull { it.streamId == selectedChannel.value } ?: return@LaunchedEffect
        // The type "live" matters elsewhere: the preview click and the loading overlay both act
        // only when the current target has this type.
        playerManager.playLive(
            PlaybackTarget(key = channel.key, title = channel.title, url = StreamUrlFactory.forItem(provisioning, channel), type = "live")
        )
    }

    // The two lists have fixed widths of 300 and 540 dp, and the preview takes the remaining width
    // through weight(1f).
    Row(modifier = Modifier.fillMaxSize()) {
        CategoryPane(
            categories = categories,
            selectedCategoryName = selectedCategoryName,
            listState = categoryListState,
            categoryRequesters = categoryRequesters,
            categoryFocusedIndex = categoryFocusedIndex,
            selectedCategoryState = selectedCategory,
            selectedChannelState = selectedChannel,
            channelsState = channels,
            adultAccessManager = adultAccessManager,
            pendingAdultCategoryState = pendingAdultCategory,
        )
        ChannelPane(
            channels = channels.value,
            selectedChannelId = selectedChannel.value,
            listState = channelListState,
            channelFocusQueue = channelFocusQueue,
            channelRequesters = channelRequesters,
            selectedChannelState = selectedChannel,
            categories = categories,
            previewRequester = previewRequester,
            onOpenFullscreen = onOpenFullscreen,
            screenState = screenState,
            liveFavoriteKeysState = liveFavoriteKeys,
            pendingAdultChannelState = pendingAdultChannel,
            adultAccessManager = adultAccessManager,
            previewReadyState = previewReady,
        )
        // The click checks a failure first, so OK retries a failed stream instead of opening
        // fullscreen. With no failure and no live target, it does nothing.
        TvFocusableBox(
            onClick = {
                if (playerFailure.value != null) {
                    playerManager.retry()
                } else if (currentPlayback.value?.type == "live") {
                    onOpenFullscreen()
                }
            },
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(end = 16.dp, top = 38.dp, bottom = 24.dp)
                .focusRequester(previewRequester),
        ) { _ ->
            PlayerOverlay(
                playerManager = playerManager,
                playerFailure = playerFailure,
                currentPlayback = currentPlayback,
                playerBuffering = playerBuffering,
                previewReady = previewReady,
                playerRecovering = playerRecovering,
                recoveryMessage = recoveryMessage,
            )
        }
    }
    // Adult PIN gate, shown while a locked category or channel waits; the PIN then selects it as
    // a click on an unlocked one would.
    if (pendingAdultCategory.value != null || pendingAdultChannel.value != null) {
        // Dismissing clears both pending items without changing the selection.
        AdultPinDialog(
            manager = adultAccessManager,
            onDismiss = {
                pendingAdultCategory.value = null
                pendingAdultChannel.value = null
            },
            onUnlocked = {
                pendingAdultCategory.value?.takeIf { it.name != selectedCategoryName }?.let { category ->
                    selectedCategory.value = category.name
                    // Clearing the channel and the list stops the old category's channels from
                    // showing, or matching the effect at 97, while the new list loads.
                    selectedChannel.value = null
                    channels.value = emptyList()
                }
                pendingAdultChannel.value?.let { channel ->
                    previewReady.value = false
                    // previewReady is reset first so the overlay shows loading for the new stream.
                    selectedChannel.value = channel.streamId
                }
                pendingAdultCategory.value = null
                pendingAdultChannel.value = null
            },
        )
    }
}

/**
 * Renders the category list and turns clicks into a category selection or an adult PIN request.
 */
@Composable
private fun CategoryPane(
    categories: List<CategoryEntity>,
    selectedCategoryName: String,
    listState: LazyListState,
    categoryRequesters: MutableMap<String, FocusRequester>,
    categoryFocusedIndex: IntArray,
    selectedCategoryState: MutableState<String?>,
    selectedChannelState: MutableState<String?>,
    channelsState: MutableState<List<CatalogItemEntity>>,
    adultAccessManager: AdultAccessManager,
    pendingAdultCategoryState: MutableState<CategoryEntity?>,
) {
    LazyColumn(
        state = listState,
        modifier = Modifier
            .fillMaxHeight()
            .width(300.dp)
            .padding(start = 16.dp, end = 16.dp, top = 38.dp, bottom = 24.dp)
            .background(Color(0xEE201B2E), RoundedCornerShape(24.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Items are keyed by category.key, so their identity and focus survive reordering of the
        // flow's list.
        itemsIndexed(categories, key = { _, category -> category.key }) { index, category ->
            val requester = categoryRequesters.getOrPut(category.key) { FocusRequester() }
            val itemKey = "cat_${category.key}"
            // Selection is matched by name, not key, so two categories sharing a name would both
            // show as selected.
            val isSelected = selectedCategoryName == category.name
            val isFavorite = category.isFavorite
            TvListItem(
                title = category.name,
                subtitle = if (category.adult) {
                    // The subtitle and chips reflect isUnlocked() as read when this item composes.
                    if (adultAccessManager.isUnlocked()) "18+ desbloqueado nesta sessão" else "18+ protegida por senha"
                } else {
                    null
                },
                selected = isSelected,
                itemKey = itemKey,
                leadingMarker = if (isFavorite) "★" else null,
                trailingChip = if (category.adult) "18+" else null,
                selectedChipText = if (category.adult) "Desbloqueado" else null,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(requester)
                    .onFocusChanged { focusState ->
                        if (focusState.isFocused) {
                            // Writing into the array does not trigger recomposition; it only
                            // records the index.
                            categoryFocusedIndex[0] = index
                        }
                    },
                onClick = {
                    if (category.adult && !adultAccessManager.isUnlocked()) {
                        // A locked adult category is only parked for the PIN dialog, and nothing
                        // is selected yet.
                        pendingAdultCategoryState.value = category
                    } else if (category.name != selectedCategoryName) {
                        // Clicking the category that is already selected skips this branch, so its
                        // channel list and playing channel are kept.
                        selectedCategoryState.value = category.name
                        selectedChannelState.value = null
                        channelsState.value = emptyList()
                    }
                },
            )
        }
    }
}

/**
 * Renders the channel list. A first click on a channel selects it and starts playback, and a
 * second click on the same channel opens fullscreen.
 */
@Composable
private fun ChannelPane(
    channels: List<CatalogItemEntity>,
    selectedChannelId: String?,
    listState: LazyListState,
    channelFocusQueue: DpadFocusQueue,
    channelRequesters: MutableMap<String, FocusRequester>,
    selectedChannelState: MutableState<String?>,
    categories: List<CategoryEntity>,
    previewRequester: FocusRequester,
    onOpenFullscreen: () -> Unit,
    screenState: ScreenStateStore,
    liveFavoriteKeysState: State<Set<String>>,
    pendingAdultChannelState: MutableState<CatalogItemEntity?>,
    adultAccessManager: AdultAccessManager,
    previewReadyState: MutableState<Boolean>,
) {
    LazyColumn(
        state = listState,
        modifier = Modifier
            .fillMaxHeight()
            .width(540.dp)
            .padding(end = 16.dp, top = 38.dp, bottom = 24.dp)
            .background(Color(0xEE07070E), RoundedCornerShape(24.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        itemsIndexed(channels, key = { _, channel -> channel.key }) { _, channel ->
            val selected = channel.streamId == selectedChannelId
            val requester = channelRequesters.getOrPut(channel.key) { FocusRequester() }
            val focusKey = "ch_${channel.key}"
            // Reading the State here recomposes the items when the favorites set changes.
            val isFavorite = channel.key in liveFavoriteKeysState.value
            TvListItem(
                title = if (selected) "▶ ${channel.title}" else channel.title,
                subtitle = null,
                selected = selected,
                itemKey = focusKey,
                leadingMarker = if (isFavorite) "★" else channel.channelNumber?.toString(),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(requester)
                    .focusProperties {
                        // D-pad right from any channel moves focus straight to the preview box.
                        right = previewRequester
                    }
                    .onFocusChanged { focusState ->
                        if (focusState.isFocused) {
                            // Each time a channel gains focus, its focusKey is recorded in the
                            // queue under "channel_pane".
                            channelFocusQueue.rememberFocus("channel_pane", focusKey, true)
                        }
                    },
                onClick = {
                    val effectiveCategory = categories.firstOrNull { it.name == channel.category }
                    if (effectiveCategory?.adult == true && !adultAccessManager.isUnlocked()) {
                        pendingAdultChannelState.value = channel
                    } else if (selectedChannelId != channel.streamId) {
                        // Resetting readiness before the selection makes the overlay show loading
                        // until the new target plays.
                        previewReadyState.value = false
                        selectedChannelState.value = channel.streamId
                    } else {
                        // Canal já em exibição → abre fullscreen
                        screenState.rememberLiveSession(
                            streamId = channel.streamId,
                            categoryName = effectiveCategory?.name ?: channel.category,
                            isFullscreen = true,
                        )
                        onOpenFullscreen()
                    }
                },
            )
        }
    }
}

/**
 * Draws the preview layers inside the focus box in composition order: the player, then the loading
 * overlay, then the failure panel on top.
 */
@Composable
private fun BoxScope.PlayerOverlay(
    playerManager: PlayerManager,
    playerFailure: State<String?>,
    currentPlayback: State<PlaybackTarget?>,
    playerBuffering: State<Boolean>,
    previewReady: MutableState<Boolean>,
    playerRecovering: State<Boolean>,
    recoveryMessage: State<String>,
) {
    // Passes the shared player from PlayerManager into the pane, so the preview shows the same
    // player that playLive and retry drive.
    PlayerPane(
        playerManager.player,
        Modifier.fillMaxSize(),
        false,
    )
    // Sets readiness once a target exists and is not buffering. Only the click handlers in the
    // panes and the PIN unlock set it back to false.
    LaunchedEffect(currentPlayback.value, playerBuffering.value, previewReady.value) {
        if (currentPlayback.value != null && !playerBuffering.value) {
            previewReady.value = true
        }
    }
    // Example: no failure, a live target, buffering false and previewReady false gives true, so
    // the overlay stays up until the effect above marks the preview ready. A failure always hides
    // it in favour of the failure panel.
    val showBuffering =
        playerFailure.value == null &&
            currentPlayback.value?.type == "live" &&
            (playerBuffering.value || !previewReady.value)
    PlayerBufferingOverlay(
        visible = showBuffering,
        message = if (playerRecovering.value) recoveryMessage.value else "Carregando canal...",
    )
    // The failure panel is drawn last so it covers the player. Its hint matches the retry branch
    // of the preview click.
    if (playerFailure.value != null) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xF0101018))
                .padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // orEmpty only satisfies the type, because this block runs only when a failure
                // text exists.
                UltraText(playerFailure.value.orEmpty(), size = 13)
                Spacer(modifier = Modifier.height(12.dp))
                UltraText("OK para tentar novamente", color = UltraColors.red, size = 14, bold = true)
            }
        }
    }
}
