/*
 * Shows the saved movie and series favorites as a fixed-column poster grid driven by a TV D-pad,
 * and keeps the scroll position and focused poster in ScreenStateStore under the FAVORITES route.
 * The repository's favorites flow is filtered, keyed by contentKey, and each key gets its own
 * FocusRequester. The entry poster reuses the caller's contentEntryRequester, so outer navigation
 * can land on it. Arrow keys are caught before the grid's own focus search and turned into target
 * indices. These are handed to a DpadFocusQueue with a callback that scrolls the poster into view
 * and then focuses it. Whenever the key set changes, an effect picks the poster to refocus,
 * scrolls to it, waits one frame and requests focus.
 */
package br.com.torrevia.iptv.feature.favorites

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.AppRoute.FAVORITES
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.DpadNavigation
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun FavoritesScreen(
    catalog: CatalogRepository,
    screenState: ScreenStateStore,
    topNavRequester: FocusRequester? = null,
    contentEntryRequester: FocusRequester? = null,
    onItemClick: (CatalogItemEntity) -> Unit,
) {
    // The initial empty list means the first frames show the empty placeholder until the flow
    // emits.
    val favorites by catalog.favorites().collectAsState(initial = emptyList())
    val allItems = remember(favorites) {
        // Only the exact contentType values "movie" and "series" are kept, and every other type is
        // hidden from this screen.
        favorites.filter { it.contentType == "movie" || it.contentType == "series" }
    }
    // The key order matches the allItems indices, which the index-based D-pad math and the
    // requester lookups depend on.
    val favoriteKeys = remember(allItems) { allItems.map { it.contentKey } }

    // Entry point: the last focused favorite if it still exists, otherwise the first one.
    val entryKey = remember(favoriteKeys) {
        // The saved key is checked against the current keys, so a removed favorite falls back to
        // the first poster, and the entry key is null when the list is empty.
        screenState.focusedItem[FAVORITES]?.takeIf { it in favoriteKeys } ?: favoriteKeys.firstOrNull()
    }

    // Hoisted ONCE for the whole grid.
    val requesters: Map<String, FocusRequester> = remember(favoriteKeys, contentEntryRequester, entryKey) {
        // This map is rebuilt whenever the keys, the external entry requester or the entry key
        // change, so every poster then gets a fresh requester.
        favoriteKeys.associateWith { key ->
            if (key == entryKey && contentEntryRequester != null) {
                // Sharing the external requester lets the code outside this screen move focus
                // straight onto the entry poster.
                contentEntryRequester
            } else {
                FocusRequester()
            }
        }
    }

    // Initialise LazyGridState with remembered position — restore happens
    // synchronously in the same frame as the first layout pass.
    val gridState = rememberLazyGridState(
        initialFirstVisibleItemIndex = screenState.scrollIndex[FAVORITES]?.coerceAtLeast(0) ?: 0,
        initialFirstVisibleItemScrollOffset = screenState.scrollOffset[FAVORITES]?.coerceAtLeast(0) ?: 0,
    )

    // The column count comes from the current screen width, so it is recomputed when the
    // configuration changes.
    val columns = DpadNavigation.posterColumns(LocalConfiguration.current.screenWidthDp)
    val scope = rememberCoroutineScope()
    // This is a one-slot IntArray rather than Compose state, so focus changes update it without
    // triggering recomposition; it resets to 0 when the keys change.
    val dpadFocused = remember(favoriteKeys) { intArrayOf(0) }
    val dpadMoves = remember(favoriteKeys) { DpadFocusQueue(scope) }
    // Because the queue is recreated for each key set, the previous queue is disposed and
    // cancelled here.
    DisposableEffect(dpadMoves) {
        onDispose { dpadMoves.cancel() }
    }
    val gridDpadModifier = Modifier.onPreviewKeyEvent { event ->
        var handled = false
        if (event.type == KeyEventType.KeyDown) {
            // The queue gives the index to move from, based on the last focused index.
            val current = dpadMoves.currentIndex(dpadFocused[0])
            val target = when (event.key) {
                Key.DirectionDown -> DpadNavigation.verticalTarget(current, allItems.size, columns, 1)
                Key.DirectionUp -> DpadNavigation.verticalTarget(current, allItems.size, columns, -1)
                // Horizontal moves stay within a row: with 5 columns, Right from 4 gives 5, but
                // 5/5=1 differs from 4/5=0, so the target is null and there is no wrap.
                Key.DirectionRight -> (current + 1).takeIf { it < allItems.size && it / columns == current / columns }
                Key.DirectionLeft -> (current - 1).takeIf { it >= 0 && it / columns == current / columns }
                else -> null
            }
            if (target != null) {
                dpadMoves.moveTo(target) { index ->
                    // Bring the target poster on-screen before moving focus to it.
                    if (gridState.layoutInfo.visibleItemsInfo.none { it.index == index }) {
                        // scrollToItem suspends, so the poster is laid out before focus is
                        // requested on the next line.
                        gridState.scrollToItem(index)
                    }
                    favoriteKeys.getOrNull(index)?.let { key -> requesters[key]?.requestFocus() }
                }
                handled = true
            } else if (event.key == Key.DirectionDown || event.key == Key.DirectionRight) {
                // Down and Right with no target are still consumed, so the default focus search
                // cannot move focus. Up and Left fall through, letting focus leave through focusUp
                // and focusLeft.
                handled = true
            }
        }
        handled
    }

    // Save scroll position to the store as the user scrolls.
    LaunchedEffect(gridState) {
        // Index and offset are compared as a pair, so a store write happens only on a real change.
        snapshotFlow { gridState.firstVisibleItemIndex to gridState.firstVisibleItemScrollOffset }
            .distinctUntilChanged()
            .collect { (index, offset) -> screenState.saveScroll(FAVORITES, index, offset) }
    }

    // Restore last focused poster and request D-pad focus whenever the
    // favorite keys change.
    LaunchedEffect(favoriteKeys) {
        // The empty placeholder takes focus through contentEntryRequester instead.
        if (allItems.isEmpty()) return@LaunchedEffect
        val focusedKey = screenState.focusedItem[FAVORITES]
        val idx = allItems.indexOfFirst { it.contentKey == focusedKey }
            .takeIf { it >= 0 } ?: run {
            // This fallback rebuilds the index from the saved row and column. For example, row 2,
            // column 3 with 5 columns gives 13, clamped to lastIndex. If the column count has
            // changed, it can land on a different poster.
            val row = screenState.rowIndex[FAVORITES] ?: 0
            val col = screenState.columnIndex[FAVORITES] ?: 0
            (row * columns + col).coerceIn(0, allItems.lastIndex)
        }
        val item = allItems[idx]
        // The chosen key is written back so the focused-item record names a favorite that exists.
        screenState.focusedItem[FAVORITES] = item.contentKey

        // Bring the saved-focused poster on-screen if it isn't visible yet.
        val isVisible = gridState.layoutInfo.visibleItemsInfo.any { it.index == idx }
        if (!isVisible) {
            // Scrolling prefers the saved scroll index and offset over idx, keeping the earlier
            // viewport, and uses idx only when no index was saved.
            val scrollTo = (screenState.scrollIndex[FAVORITES] ?: idx).coerceIn(0, allItems.lastIndex)
            runCatching { gridState.scrollToItem(scrollTo, screenState.scrollOffset[FAVORITES] ?: 0) }
        }

        // Wait one frame so the poster is laid out before requesting focus.
        withFrameNanos { }
        // requestFocus throws when the requester is not attached to a laid-out focusable, so the
        // failure is swallowed.
        runCatching { requesters[item.contentKey]?.requestFocus() }
    }

    Box(modifier = Modifier.fillMaxSize().padding(horizontal = 30.dp, vertical = 22.dp)) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            UltraText("FAVORITOS", fontSize = 24, bold = true)
            Spacer(Modifier.height(4.dp))
            UltraText("Filmes e séries salvos no dispositivo.", color = UltraColors.Muted, fontSize = 11)
            Spacer(Modifier.height(16.dp))
            if (allItems.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The no-op box exists only to give focus a target when there are no
                    // favorites, with Left leading to the top navigation.
                    TvFocusableBox(
                        onClick = {},
                        contentPadding = PaddingValues(16.dp),
                        focusRequester = contentEntryRequester,
                        leftFocusRequester = topNavRequester,
                    ) {
                        UltraText("Nenhum favorito de filmes ou séries ainda.", fontSize = 11, color = UltraColors.Muted)
                    }
                }
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(columns),
                    modifier = Modifier.fillMaxSize().then(gridDpadModifier),
                    state = gridState,
                ) {
                    // Stable contentKey keys keep each card's state with its favorite when the
                    // list changes.
                    itemsIndexed(allItems, key = { _, fav -> fav.contentKey }) { idx, fav ->
                        FavoritePosterCard(
                            item = fav,
                            requester = requesters[fav.contentKey] ?: FocusRequester.Default,
                            dpadIndex = idx,
                            columns = columns,
                            onClick = { onItemClick(fav.toCatalogItem()) },
                            onFocused = {
                                dpadFocused[0] = idx
                                screenState.saveFocus(FAVORITES, idx / columns, idx % columns)
                                screenState.focusedItem[FAVORITES] = fav.contentKey
                            },
                            focusRight = null,
                            focusLeft = if (idx % columns == 0) topNavRequester else null,
                            focusDown = when {
                                // Down goes to the same column in the next row, or to the bottom
                                // navigation if that slot is empty. For example, with 5 columns
                                // and 12 items, index 6 goes to 11, but index 8 goes to the bottom
                                // navigation because 13 is at least 12.
                                idx + columns < allItems.size -> requesters[allItems[idx + columns].contentKey]
                                else -> screenState.bottomNavRequester
                            },
                            focusUp = if (idx < columns) topNavRequester else null,
                        )
                    }
                }
            }
        }
    }
}
