/*
 * Routes key-down events on the live playback screen to shared helper functions and reports
 * whether each event was consumed, reading the Compose state holders it was given at the moment of
 * each event. The checks run in a fixed order. Events other than key-down are ignored, Back is
 * always taken, and any other key is left alone while a player failure message is set. With no
 * channel guide and no overlay panel open, channel up/down switch channels, and so do left/right
 * while controls are hidden. In that same case, centre or Enter with controls hidden opens the
 * channel guide at the playing channel. Returning false leaves the event for other handlers.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the (KeyEvent) -> Boolean function type, so an instance can be passed wherever such a
 * key callback is expected. It holds the state objects rather than their values, so each call sees
 * the current state.
 */
internal class LiveKeyEventHandler(
    private val canShowPlayerControls: Boolean,
    private val onClose: () -> Unit,
    private val channelGuideVisible: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val controlsVisible: MutableState<Boolean>,
    private val interactionTick: MutableIntState,
    private val scheduleRequester: FocusRequester,
    private val overlayPanel: MutableState<LiveOverlayPanel>,
    private val playerFailure: State<String?>,
    private val channelTitleVisible: MutableState<Boolean>,
    private val channels: MutableState<List<CatalogItemEntity>>,
    private val currentPlayback: State<PlaybackTarget?>,
    private val screenState: ScreenStateStore,
    private val catalog: CatalogRepository,
    private val provisioning: IptvProvisioning,
    private val playerManager: PlayerManager,
    private val selectedCategory: MutableState<String>,
    private val playerReady: MutableState<Boolean>,
    private val guideEpg: SnapshotStateMap<String, EpgNow>,
    private val guideEpgLoading: SnapshotStateMap<String, Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return when {
            // Only KeyDown acts, so a press and its release trigger one action. Every key-up event
            // returns false, including Back's.
            event.type != KeyEventType.KeyDown -> false

            // Back is tested before the failure check, so it is forwarded to handleBack and
            // consumed even after playback has failed.
            event.key == Key.Back -> {
                handleBack(
                    channelGuideVisible = channelGuideVisible,
                    canShowPlayerControls = canShowPlayerControls,
                    scope = scope,
                    controlsVisible = controlsVisible,
                    interactionTick = interactionTick,
                    scheduleRequester = scheduleRequester,
                    overlayPanel = overlayPanel,
                    onClose = onClose,
                )
                true
            }

            // While a failure message is present, every key other than Back returns false without
            // touching any state.
            playerFailure.value != null -> false

            // Channel switching; keys not handled here fall through to the checks below.
            !channelGuideVisible.value && overlayPanel.value == LiveOverlayPanel.NONE &&
                (event.key == Key.ChannelUp || event.key == Key.ChannelDown ||
                    (!controlsVisible.value &&
                        (event.key == Key.DirectionLeft || event.key == Key.DirectionRight))) -> {
                // The outer condition admits only these four keys. For example, DirectionLeft with
                // controls hidden and nothing open arrives here with direction -1. With controls
                // visible, it skips this branch and ends up returning false further down.
                when (event.key) {
                    Key.ChannelUp -> {
                        // ChannelUp and ChannelDown can arrive while the controls are showing, so
                        // both the controls and the channel title are hidden before switching.
                        controlsVisible.value = false
                        channelTitleVisible.value = false
                        // Direction 1 is shared by ChannelUp and DirectionRight, and -1 by
                        // ChannelDown and DirectionLeft.
                        switchChannel(
                            channels = channels,
                            currentPlayback = currentPlayback,
                            screenState = screenState,
                            catalog = catalog,
                            provisioning = provisioning,
                            playerManager = playerManager,
                            channelTitleVisible = channelTitleVisible,
                            selectedCategory = selectedCategory,
                            playerReady = playerReady,
                            controlsVisible = controlsVisible,
                            canShowPlayerControls = canShowPlayerControls,
                            scope = scope,
                            interactionTick = interactionTick,
                            scheduleRequester = scheduleRequester,
                            direction = 1,
                        )
                        true
                    }

                    Key.ChannelDown -> {
                        controlsVisible.value = false
                        channelTitleVisible.value = false
                        switchChannel(
                            channels = channels,
                            currentPlayback = currentPlayback,
                            screenState = screenState,
                            catalog = catalog,
                            provisioning = provisioning,
                            playerManager = playerManager,
                            channelTitleVisible = channelTitleVisible,
                            selectedCategory = selectedCategory,
                            playerReady = playerReady,
                            controlsVisible = controlsVisible,
                            canShowPlayerControls = canShowPlayerControls,
                            scope = scope,
                            interactionTick = interactionTick,
                            scheduleRequester = scheduleRequester,
                            direction = -1,
                        )
                        true
                    }

                    Key.DirectionLeft -> {
                        // Left and right reach this branch only when controls are already hidden,
                        // so only the title needs clearing.
                        channelTitleVisible.value = false
                        switchChannel(
                            channels = channels,
                            currentPlayback = currentPlayback,
                            screenState = screenState,
                            catalog = catalog,
                            provisioning = provisioning,
                            playerManager = playerManager,
                            channelTitleVisible = channelTitleVisible,
                            selectedCategory = selectedCategory,
                            playerReady = playerReady,
                            controlsVisible = controlsVisible,
                            canShowPlayerControls = canShowPlayerControls,
                            scope = scope,
                            interactionTick = interactionTick,
                            scheduleRequester = scheduleRequester,
                            direction = -1,
                        )
                        true
                    }

                    Key.DirectionRight -> {
                        channelTitleVisible.value = false
                        switchChannel(
                            channels = channels,
                            currentPlayback = currentPlayback,
                            screenState = screenState,
                            catalog = catalog,
                            provisioning = provisioning,
                            playerManager = playerManager,
                            channelTitleVisible = channelTitleVisible,
                            selectedCategory = selectedCategory,
                            playerReady = playerReady,
                            controlsVisible = controlsVisible,
                            canShowPlayerControls = canShowPlayerControls,
                            scope = scope,
                            interactionTick = interactionTick,
                            scheduleRequester = scheduleRequester,
                            direction = 1,
                        )
                        true
                    }

                    else -> false
                }
            }

            // This is reached only when the channel-key branch did not match. If player controls
            // may not be shown and nothing is open, the raw Android key code is handed to
            // LivePlayerInputPolicy.consumeDuringBuffer, and its result decides whether the event
            // is consumed.
            !canShowPlayerControls && !channelGuideVisible.value && overlayPanel.value == LiveOverlayPanel.NONE -> {
                LivePlayerInputPolicy.consumeDuringBuffer(event.nativeKeyEvent.keyCode)
            }

            // The previous branch catches the case where controls cannot be shown, so this branch
            // runs only when canShowPlayerControls is true and no guide or panel is open.
            !channelGuideVisible.value && overlayPanel.value == LiveOverlayPanel.NONE -> {
                when (event.key) {
                    Key.DirectionCenter, Key.Enter -> {
                        // Centre or Enter opens the guide only while controls are hidden. With
                        // controls visible, the press is returned unconsumed.
                        if (!controlsVisible.value) {
                            openChannelGuideAtPlayingChannel(
                                scope = scope,
                                currentPlayback = currentPlayback,
                                overlayPanel = overlayPanel,
                                channelTitleVisible = channelTitleVisible,
                                controlsVisible = controlsVisible,
                                screenState = screenState,
                                catalog = catalog,
                                guideEpg = guideEpg,
                                guideEpgLoading = guideEpgLoading,
                                selectedCategory = selectedCategory,
                                channels = channels,
                                channelGuideVisible = channelGuideVisible,
                            )
                            true
                        } else {
                            false
                        }
                    }
                    else -> false
                }
            }

            else -> false
        }
    }
}
