package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.model.PlaybackUrl
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.ui.components.AdultPinDialog
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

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
    entryCategoryKey: String,
    navigationScope: CoroutineScope,
    channelListState: LazyListState,
    channelRequesters: Map<String, FocusRequester>,
    categoryFocusQueue: DpadFocusQueue,
    categoryFocusedIndex: IntArray,
    categories: List<String>,
    categoryListState: LazyListState,
    topNavRequester: FocusRequester,
    screenState: ScreenStateStore,
    channels: MutableState<List<CatalogItemEntity>>,
    selectedChannel: MutableState<CatalogItemEntity?>,
    focusMoveJob: MutableState<Job?>,
    selectedCategory: MutableState<String?>,
    pendingAdultCategory: MutableState<String?>,
    epgListCache: Map<String, List<EpgNow>>,
    catalog: CatalogRepository,
    liveFavoriteKeys: State<Set<String>>,
    currentPlayback: State<PlaybackTarget?>,
    rawCategories: State<List<String>>,
    selectedCategoryName: String,
    onOpenFullscreen: () -> Unit,
    provisioning: IptvProvisioning,
    playerManager: PlayerManager,
    focusedChannelEvents: Channel<CatalogItemEntity>,
    channelFocusQueue: DpadFocusQueue,
    previewRequester: FocusRequester,
    pendingAdultChannel: MutableState<CatalogItemEntity?>,
    previewReady: MutableState<Boolean>,
    playerFailure: State<String?>,
    currentProgram: EpgNow?,
    selectedScheduleResolved: Boolean,
    upcomingPrograms: List<EpgNow>,
    playerBuffering: State<Boolean>,
    playerRecovering: State<Boolean>,
    recoveryMessage: State<String?>,
) {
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
            // focusRestorer sends re-entering focus to the entry category's requester, or to the
            // default target when that key has no requester. focusGroup keeps the list as one unit
            // for focus search.
            val categoryListModifier = Modifier
                .then(contentEntryRequester?.let { Modifier.focusRequester(it) } ?: Modifier)
                .focusRestorer(categoryRequesters[entryCategoryKey] ?: FocusRequester.Default)
                .focusGroup()
                .onPreviewKeyEvent { event ->
                    when {
                        // When the category queue declines an event, it is left unhandled, so no
                        // index change or scroll is started for it.
                        !categoryFocusQueue.shouldConsume(event) -> false
                        // Only KeyDown moves focus here. Other event types are left unhandled.
                        event.type != KeyEventType.KeyDown -> false
                        // Up on the first category matches no branch and is left unhandled. The
                        // index is advanced before the scroll finishes, so a fast second press
                        // already counts from the new row.
                        event.key == Key.DirectionUp && categoryFocusedIndex[0] > 0 -> categories.getOrNull(categoryFocusedIndex[0] - 1)?.let { categoryKey ->
                            categoryFocusedIndex[0] = categoryFocusedIndex[0] - 1
                            navigationScope.launch {
                                // Scrolling first brings the target row into the composed window.
                                // Without it, a requester for an off-screen row may not be
                                // attached and requestFocus would do nothing.
                                categoryListState.animateScrollToItem(categoryFocusedIndex[0])
                                categoryRequesters[categoryKey]?.requestFocus()
                            }
                        } != null
                        // "!= null" is true only when a next category exists, so Down on the last
                        // row is not consumed.
                        event.key == Key.DirectionDown -> categories.getOrNull(categoryFocusedIndex[0] + 1)?.let { categoryKey ->
                            categoryFocusedIndex[0] = categoryFocusedIndex[0] + 1
                            navigationScope.launch {
                                categoryListState.animateScrollToItem(categoryFocusedIndex[0])
                                categoryRequesters[categoryKey]?.requestFocus()
                            }
                        } != null
                        // Left from the category pane is left unhandled.
                        event.key == Key.DirectionLeft -> false
                        event.key == Key.DirectionRight -> {
                            // indexOfFirst gives -1 when no channel is selected or the selected
                            // one is not in this list, and coerceAtLeast turns that into the first
                            // channel (-1 → 0). With an empty list, getOrNull gives null and
                            // nothing is focused, yet the key is still consumed.
                            val selectedIndex = channels.value.indexOfFirst { it.key == selectedChannel.value?.key }.coerceAtLeast(0)
                            // Cancelling the previous jump means that, after quick presses, only
                            // the latest scroll-and-focus runs.
                            focusMoveJob.value?.cancel()
                            focusMoveJob.value = navigationScope.launch {
                                // scrollToItem jumps without animation, so the row is composed
                                // before requestFocus on the next line.
                                channelListState.scrollToItem(selectedIndex)
                                channelRequesters[channels.value.getOrNull(selectedIndex)?.key]?.requestFocus()
                            }
                            true
                        }
                        else -> false
                    }
                }
            // The category rows receive the shared index array, so row-level focus changes and
            // this handler read and write the same cell.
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
            // With no channels the list is not composed, so no channel requester exists for Right
            // or Left jumps to reach.
            if (channels.value.isEmpty()) {
                UltraText("Nenhum canal nesta categoria.", size = 13, color = UltraColors.muted)
            } else {
                LazyColumn(
                    state = channelListState,
                    modifier = Modifier.onPreviewKeyEvent { event ->
                        when {
                            event.type != KeyEventType.KeyDown -> false
                            event.key == Key.DirectionLeft -> {
                                // This falls back to the first category when selectedCategory is
                                // null or not in the list.
                                val index = categories.indexOfFirst { it == selectedCategory.value }.coerceAtLeast(0)
                                focusMoveJob.value?.cancel()
                                focusMoveJob.value = navigationScope.launch {
                                    categoryListState.scrollToItem(index)
                                    categoryRequesters[categories.getOrNull(index)]?.requestFocus()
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
                    if (!currentPlayback.value?.title.isNullOrBlank() && playerFailure.value == null) {
                        onOpenFullscreen()
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .onPreviewKeyEvent { event ->
                        when {
                            event.type != KeyEventType.KeyDown -> false
                            event.key == Key.DirectionLeft -> {
                                // This uses the same fallback as the category pane: a missing
                                // selected channel resolves to index 0.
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
                    error = playerFailure.value,
                    currentTitle = currentPlayback.value?.title,
                    buffering = playerBuffering.value,
                    ready = previewReady.value,
                    recovering = playerRecovering.value,
                    recoveryMessage = recoveryMessage.value,
                )
            }
            Spacer(Modifier.height(12.dp))
            // The title comes from the selected channel, then from the current playback, then from
            // the prompt text.
            UltraText(
                selectedChannel.value?.title ?: currentPlayback.value?.title ?: "Selecione um canal",
                size = 18,
                bold = true,
                maxLines = 2,
            )
            Spacer(Modifier.height(4.dp))
            UltraText("AO VIVO • OK para tela cheia", size = 10, color = UltraColors.muted)
            Spacer(Modifier.height(12.dp))
            when {
                // There are three states: a current program is shown, an unresolved schedule shows
                // loading, and a resolved schedule with no current program shows unavailable.
                currentProgram != null -> EpgBlock("AGORA", currentProgram, Color.White, UltraColors.muted, 3)
                !selectedScheduleResolved -> UltraText("Carregando programação...", size = 10, color = UltraColors.muted)
                else -> UltraText("EPG não disponível", size = 10, color = UltraColors.muted)
            }
            // The PRÓXIMOS header and its rows appear only when there is at least one upcoming
            // program.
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
        AdultPinDialog(
            adultAccess = adultAccessManager,
            onDismiss = {
                pendingAdultCategory.value = null
                pendingAdultChannel.value = null
            },
            onSuccess = {
                pendingAdultCategory.value?.let { pendingCategory ->
                    selectedCategory.value = pendingCategory
                    // Category and channel are handled independently, so a single PIN entry
                    // releases both when both are pending.
                    pendingAdultCategory.value = null
                }
                pendingAdultChannel.value?.let { pendingChannel ->
                    val playback = PlaybackTarget(
                        title = pendingChannel.title,
                        posterUrl = pendingChannel.posterUrl,
                        streamUrls = buildList {
                            // The primary URL goes in first, so distinctBy, which keeps the first
                            // of each URL, drops a duplicate alternate rather than the primary.
                            // For example, primary A with alternates [A, B] gives [A primary, B].
                            pendingChannel.streamUrl?.let { add(PlaybackUrl(it, "primary")) }
                            addAll(parseAlternatePlaybackUrls(pendingChannel.alternateStreamUrls))
                        }.distinctBy { it.url },
                        isLive = true,
                    )
                    // The selection and the screen state are set before playback starts, so the
                    // preview title and stored state match the stream being requested.
                    selectedChannel.value = pendingChannel
                    screenState.currentPlayback = playback
                    screenState.currentPlaybackIsLive = true
                    // previewReady is reset before playPreview, so the preview is not shown as
                    // ready for the new stream.
                    previewReady.value = false
                    playerManager.playLive(playback)
                    // The pending channel is cleared last. Once it and the pending category are
                    // both null, the dialog condition fails and the dialog leaves composition.
                    pendingAdultChannel.value = null
                }
            },
        )
    }
}
