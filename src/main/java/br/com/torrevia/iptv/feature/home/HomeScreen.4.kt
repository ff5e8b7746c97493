/*
 * Builds the Compose pieces of a TV home screen's horizontal rows and wires D-pad focus between
 * them. Click handlers first write a string key such as "hero:play" or "featured:<key>" into the
 * shared activatedFocusKey state, then call the caller's callback. Every up/down handler, whether
 * a named wrapper or an inline lambda, calls navigateRow with the same long list of shared list
 * states, focus requesters, row bounds and scroll state. Only the last two arguments differ: a
 * fixed per-row position (0 hero, 1 continue watching, 2 featured, 3 recent movies, 4 recent
 * series) and a direction of -1 for up or 1 for down. Left/right moves stay inside a row by
 * focusing the neighbouring requester, while each card reports its window y into rowBounds
 * whenever it is laid out.
 */
package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.Banner
import br.com.torrevia.iptv.core.model.HomeFeatured
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.data.catalog.CatalogRepository

/**
 * Writes "hero:play" as the activated key before starting playback, so the key is already in place
 * when onPlayBanner runs.
 */
private fun onHeroPlayClick(
    onPlayBanner: (Banner) -> Unit,
    hero: Banner,
    activatedFocusKey: MutableState<String?>,
) {
    activatedFocusKey.value = "hero:play"
    onPlayBanner(hero)
}

/**
 * Handles the hero's info action, falling back to the movies screen when no hero banner is
 * available.
 */
private fun onHeroInfoClick(
    hero: Banner?,
    onOpenBannerInfo: (Banner) -> Unit,
    onOpenMovies: () -> Unit,
    activatedFocusKey: MutableState<String?>,
) {
    activatedFocusKey.value = "hero:info"
    // let returns Unit, which is non-null, so the elvis branch runs only when hero itself is null,
    // never after onOpenBannerInfo was called.
    hero?.let(onOpenBannerInfo) ?: onOpenMovies()
}

/**
 * Copies the hero's focus flag into shared state on both gain and loss, so it returns to false
 * once focus leaves the hero.
 */
private fun onHeroFocusChanged(
    heroFocused: MutableState<Boolean>,
    focused: Boolean,
) {
    heroFocused.value = focused
}

/**
 * Only a down handler exists for the hero here. It calls navigateRow from position 0 with
 * direction 1, the lowest position used anywhere in this file.
 */
private fun heroDpadDown(
    focusQueue: DpadFocusQueue,
    visibleRows: List<HomeRow>,
    heroPlayRequester: FocusRequester,
    continueKeys: List<String>,
    continueListState: LazyListState,
    continueRequesters: Map<String, FocusRequester>,
    featuredListState: LazyListState,
    firstFeatured: FocusRequester,
    recentMovieState: LazyListState,
    recentMovieRequests: List<FocusRequester>,
    recentSeriesState: LazyListState,
    recentSeriesRequests: List<FocusRequester>,
    rowBounds: SnapshotStateMap<HomeRow, RowY>,
    homeScroll: ScrollState,
    viewportHeight: MutableIntState,
    lastFocusedContinueKey: MutableState<String?>,
): Boolean = navigateRow(
    focusQueue,
    visibleRows,
    heroPlayRequester,
    continueKeys,
    continueListState,
    continueRequesters,
    featuredListState,
    firstFeatured,
    recentMovieState,
    recentMovieRequests,
    recentSeriesState,
    recentSeriesRequests,
    rowBounds,
    homeScroll,
    viewportHeight,
    lastFocusedContinueKey,
    0,
    1,
)

/**
 * Emits one card per watch-progress entry into the enclosing lazy row. Each card builds its
 * display data once and picks a focus requester from continueRequesters. Up/down moves go through
 * navigateRow from position 1, and left/right moves step to the neighbouring key in continueKeys.
 * For horizontal moves to find targets, continueKeys and continueRequesters must use the same
 * contentKey values as continueWatching.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.continueWatchingItems(
    continueWatching: List<WatchProgressEntity>,
    coverMap: Map<String, String>,
    catalog: CatalogRepository,
    resumeImageHeight: Float,
    continueRequesters: Map<String, FocusRequester>,
    heroPlayRequester: FocusRequester,
    firstFeatured: FocusRequester,
    focusQueue: DpadFocusQueue,
    visibleRows: List<HomeRow>,
    homeScroll: ScrollState,
    continueKeys: List<String>,
    lastFocusedContinueKey: MutableState<String?>,
    continueListState: LazyListState,
    featuredListState: LazyListState,
    recentMovieState: LazyListState,
    recentMovieRequests: List<FocusRequester>,
    recentSeriesState: LazyListState,
    recentSeriesRequests: List<FocusRequester>,
    activatedFocusKey: MutableState<String?>,
    onResume: (WatchProgressEntity) -> Unit,
    continuePosterMap: State<Map<String, String>>,
    rowBounds: SnapshotStateMap<HomeRow, RowY>,
    viewportHeight: MutableIntState,
) {
    // Items are keyed by contentKey, so every entry in continueWatching needs a distinct
    // contentKey, because a Compose lazy list rejects duplicate keys.
    itemsIndexed(
        items = continueWatching,
        key = { _, row -> row.contentKey },
    ) { _, row ->
        val item = remember(row.contentKey) {
            // Thumbnail fallback chain: the entry's own posterUrl, then the catalog entry's
            // effectiveCoverUrl, then coverMap, and null if all three miss. This runs inside
            // remember keyed on contentKey, so the catalog lookup happens once per key while the
            // card stays composed, and only a new contentKey rebuilds the item.
            val thumb = row.posterUrl
                ?: catalog.getByKey(row.contentKey)?.effectiveCoverUrl
                ?: coverMap[row.contentKey]
            // A blank displayTitle goes through ifBlankUntitled with the raw title as fallback,
            // and progress is taken directly from progressFraction.
            HomeContinueItem(
                key = row.contentKey,
                title = row.displayTitle.ifBlankUntitled(row.title),
                subtitle = continueSubtitleFor(row),
                imageUrl = thumb,
                progress = row.progressFraction,
            )
        }
        // Uses the shared requester for this key when continueRequesters has one. Otherwise it
        // creates a private FocusRequester that the neighbours' left/right lookups, which read
        // continueRequesters, cannot reach.
        val requester = remember(row.contentKey) { continueRequesters[row.contentKey] ?: FocusRequester() }
        // Left/right take the index reported by rowNavigationModifier and look up the neighbour in
        // continueKeys, so pressing left at index 2 focuses continueKeys[1]. Index 0 on left, a
        // negative index, or the last index on right returns false. requestFocus runs inside
        // runCatching because it throws when the requester is not attached to a focus target, and
        // a throw also yields false. Every laid-out card writes its window y into rowBounds under
        // ContinueWatching.
        HomeContinueWatchingCard(
            item = item,
            cardWidth = 154.dp,
            resumeImageHeight = resumeImageHeight,
            modifier = focusQueue.rowNavigationModifier(
                queueKey = "${HomeRow.ContinueWatching.key}:${row.contentKey}",
                focusRequester = requester,
                onUp = {
                    navigateRow(
                        focusQueue, visibleRows, heroPlayRequester, continueKeys, continueListState, continueRequesters,
                        featuredListState, firstFeatured,
                        recentMovieState, recentMovieRequests, recentSeriesState, recentSeriesRequests,
                        rowBounds, homeScroll, viewportHeight, lastFocusedContinueKey,
                        1,
                        -1,
                    )
                },
                onDown = {
                    navigateRow(
                        focusQueue, visibleRows, heroPlayRequester, continueKeys, continueListState, continueRequesters,
                        featuredListState, firstFeatured,
                        recentMovieState, recentMovieRequests, recentSeriesState, recentSeriesRequests,
                        rowBounds, homeScroll, viewportHeight, lastFocusedContinueKey,
                        1,
                        1,
                    )
                },
                onLeft = { continueIndex ->
                    if (continueIndex <= 0) return@rowNavigationModifier false
                    val key = continueKeys.getOrNull(continueIndex - 1) ?: return@rowNavigationModifier false
                    continueRequesters[key]?.runCatching { requestFocus(); true }?.getOrDefault(false) == true
                },
                onRight = { continueIndex ->
                    if (continueIndex < 0) return@rowNavigationModifier false
                    val key = continueKeys.getOrNull(continueIndex + 1) ?: return@rowNavigationModifier false
                    continueRequesters[key]?.runCatching { requestFocus(); true }?.getOrDefault(false) == true
                },
            ).onGloballyPositioned { coords ->
                setRowTop(rowBounds, HomeRow.ContinueWatching, coords.positionInWindow().y)
            },
            onClick = {
                activatedFocusKey.value = "continue:${row.contentKey}"
                onResume(row)
            },
            onFocusChanged = { focused ->
                if (focused) {
                    // Only focus gain writes the key and focus loss leaves it unchanged, so the
                    // state keeps the most recently focused card after focus moves to another row.
                    lastFocusedContinueKey.value = row.contentKey
                }
            },
        )
    }
}

/**
 * Emits the featured-picks row: fixed placeholders while featured is empty but homeFeatured has
 * content, then one card per catalog entry. Up/down moves go through navigateRow from position 2.
 * Left/right moves index featuredRequesters directly by position, so that list must follow the
 * same order as featured.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.featuredItems(
    featured: List<CatalogItemEntity>,
    homeFeatured: HomeFeatured,
    featuredWidth: Dp,
    featuredRequesters: List<FocusRequester>,
    heroInfoRequester: FocusRequester,
    recentMovies: List<CatalogItemEntity>,
    recentMovieFirst: FocusRequester,
    recentSeries: List<CatalogItemEntity>,
    recentSeriesFirst: FocusRequester,
    focusQueue: DpadFocusQueue,
    visibleRows: List<HomeRow>,
    homeScroll: ScrollState,
    heroPlayRequester: FocusRequester,
    continueKeys: List<String>,
    lastFocusedContinueKey: MutableState<String?>,
    continueListState: LazyListState,
    continueRequesters: Map<String, FocusRequester>,
    featuredListState: LazyListState,
    firstFeatured: FocusRequester,
    recentMovieState: LazyListState,
    recentMovieRequests: List<FocusRequester>,
    recentSeriesState: LazyListState,
    recentSeriesRequests: List<FocusRequester>,
    activatedFocusKey: MutableState<String?>,
    onOpenCatalogItem: (CatalogItemEntity) -> Unit,
    rowBounds: SnapshotStateMap<HomeRow, RowY>,
    viewportHeight: MutableIntState,
) {
    // Placeholders SOMENTE enquanto featured está vazio.
    if (featured.isEmpty() && (homeFeatured.movies.isNotEmpty() || homeFeatured.series.isNotEmpty())) {
        // Exactly four skeleton boxes with the same width and 16:9 shape as real cards. When
        // homeFeatured has neither movies nor series, this row emits nothing at all, and the
        // placeholders have no keys or focus handling.
        items(count = 4) {
            Box(
                modifier = Modifier
                    .width(featuredWidth)
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(hd(5f)))
                    .background(Color(0xFF1A2029)),
            )
        }
    }
    // Keyed by item.key, which must be unique across featured. The requester is remembered on both
    // key and index, so it is picked again when an item changes position. If featuredRequesters is
    // shorter than featured, the extra cards get private requesters that left/right moves cannot
    // target.
    itemsIndexed(
        items = featured,
        key = { _, item -> item.key },
    ) { index, item ->
        val requester = remember(item.key, index) { featuredRequesters.getOrNull(index) ?: FocusRequester() }
        val card = remember(item.key) {
            HomeFeaturedItem(
                key = item.key,
                title = item.title.ifBlank { item.streamId },
                subtitle = if (item.contentKind == ContentKind.Series) "Série" else "Novo filme",
                imageUrl = item.effectiveCoverUrl,
                backdropUrl = item.stableBackdropUrl,
                synopsis = null,
                durationMinutes = null,
                releaseYear = null,
                rating = item.rating?.toDoubleOrNull(),
            )
        }
        // On left, index 0 or below yields false; on right, a negative index yields false. In both
        // directions, a neighbour index past either end of featuredRequesters also yields false.
        // Otherwise the neighbour's requestFocus runs inside runCatching, and a throw yields false
        // too. Cards write their window y into rowBounds under FeaturedPicks.
        HomeFeaturedCard(
            item = card,
            cardWidth = featuredWidth,
            modifier = focusQueue.rowNavigationModifier(
                queueKey = "${HomeRow.FeaturedPicks.key}:${item.key}",
                focusRequester = requester,
                onUp = {
                    navigateRow(
                        focusQueue, visibleRows, heroPlayRequester, continueKeys, continueListState, continueRequesters,
                        featuredListState, firstFeatured,
                        recentMovieState, recentMovieRequests, recentSeriesState, recentSeriesRequests,
                        rowBounds, homeScroll, viewportHeight, lastFocusedContinueKey,
                        2,
                        -1,
                    )
                },
                onDown = {
                    navigateRow(
                        focusQueue, visibleRows, heroPlayRequester, continueKeys, continueListState, continueRequesters,
                        featuredListState, firstFeatured,
                        recentMovieState, recentMovieRequests, recentSeriesState, recentSeriesRequests,
                        rowBounds, homeScroll, viewportHeight, lastFocusedContinueKey,
                        2,
                        1,
                    )
                },
                onLeft = { featuredIndex ->
                    if (featuredIndex <= 0) return@rowNavigationModifier false
                    featuredRequesters
                        .getOrNull(featuredIndex - 1)
                        ?.runCatching { requestFocus(); true }
                        ?.getOrDefault(false) == true
                },
                onRight = { featuredIndex ->
                    if (featuredIndex < 0) return@rowNavigationModifier false
                    featuredRequesters
                        .getOrNull(featuredIndex + 1)
                        ?.runCatching { requestFocus(); true }
                        ?.getOrDefault(false) == true
                },
            ).onGloballyPositioned { coords ->
                setRowTop(rowBounds, HomeRow.FeaturedPicks, coords.positionInWindow().y)
            },
            onClick = {
                activatedFocusKey.value = "featured:${item.key}"
                onOpenCatalogItem(item)
            },
        )
    }
}

/**
 * Up handler for the recent-movies row: calls navigateRow from position 3 with direction -1.
 */
private fun recentMoviesDpadUp(
    focusQueue: DpadFocusQueue,
    visibleRows: List<HomeRow>,
    heroPlayRequester: FocusRequester,
    continueKeys: List<String>,
    continueListState: LazyListState,
    continueRequesters: Map<String, FocusRequester>,
    featuredListState: LazyListState,
    firstFeatured: FocusRequester,
    recentMovieState: LazyListState,
    recentMovieRequests: List<FocusRequester>,
    recentSeriesState: LazyListState,
    recentSeriesRequests: List<FocusRequester>,
    rowBounds: SnapshotStateMap<HomeRow, RowY>,
    homeScroll: ScrollState,
    viewportHeight: MutableIntState,
    lastFocusedContinueKey: MutableState<String?>,
): Boolean = navigateRow(
    focusQueue,
    visibleRows,
    heroPlayRequester,
    continueKeys,
    continueListState,
    continueRequesters,
    featuredListState,
    firstFeatured,
    recentMovieState,
    recentMovieRequests,
    recentSeriesState,
    recentSeriesRequests,
    rowBounds,
    homeScroll,
    viewportHeight,
    lastFocusedContinueKey,
    3,
    -1,
)

/**
 * Down counterpart for recent movies, using the same position 3 but direction 1.
 */
private fun recentMoviesDpadDown(
    focusQueue: DpadFocusQueue,
    visibleRows: List<HomeRow>,
    heroPlayRequester: FocusRequester,
    continueKeys: List<String>,
    continueListState: LazyListState,
    continueRequesters: Map<String, FocusRequester>,
    featuredListState: LazyListState,
    firstFeatured: FocusRequester,
    recentMovieState: LazyListState,
    recentMovieRequests: List<FocusRequester>,
    recentSeriesState: LazyListState,
    recentSeriesRequests: List<FocusRequester>,
    rowBounds: SnapshotStateMap<HomeRow, RowY>,
    homeScroll: ScrollState,
    viewportHeight: MutableIntState,
    lastFocusedContinueKey: MutableState<String?>,
): Boolean = navigateRow(
    focusQueue,
    visibleRows,
    heroPlayRequester,
    continueKeys,
    continueListState,
    continueRequesters,
    featuredListState,
    firstFeatured,
    recentMovieState,
    recentMovieRequests,
    recentSeriesState,
    recentSeriesRequests,
    rowBounds,
    homeScroll,
    viewportHeight,
    lastFocusedContinueKey,
    3,
    1,
)

/**
 * Writes "recent:movie:<key>" as the activated key, then opens the catalog entry itself.
 */
private fun onRecentMovieClick(
    onOpenCatalogItem: (CatalogItemEntity) -> Unit,
    activatedFocusKey: MutableState<String?>,
    item: CatalogItemEntity,
) {
    activatedFocusKey.value = "recent:movie:${item.key}"
    onOpenCatalogItem(item)
}

/**
 * Up handler for the recent-series row, position 4 with direction -1.
 */
private fun recentSeriesDpadUp(
    focusQueue: DpadFocusQueue,
    visibleRows: List<HomeRow>,
    heroPlayRequester: FocusRequester,
    continueKeys: List<String>,
    continueListState: LazyListState,
    continueRequesters: Map<String, FocusRequester>,
    featuredListState: LazyListState,
    firstFeatured: FocusRequester,
    recentMovieState: LazyListState,
    recentMovieRequests: List<FocusRequester>,
    recentSeriesState: LazyListState,
    recentSeriesRequests: List<FocusRequester>,
    rowBounds: SnapshotStateMap<HomeRow, RowY>,
    homeScroll: ScrollState,
    viewportHeight: MutableIntState,
    lastFocusedContinueKey: MutableState<String?>,
): Boolean = navigateRow(
    focusQueue,
    visibleRows,
    heroPlayRequester,
    continueKeys,
    continueListState,
    continueRequesters,
    featuredListState,
    firstFeatured,
    recentMovieState,
    recentMovieRequests,
    recentSeriesState,
    recentSeriesRequests,
    rowBounds,
    homeScroll,
    viewportHeight,
    lastFocusedContinueKey,
    4,
    -1,
)

/**
 * Down from recent series, position 4 with direction 1; 4 is the highest position any handler in
 * this file passes.
 */
private fun recentSeriesDpadDown(
    focusQueue: DpadFocusQueue,
    visibleRows: List<HomeRow>,
    heroPlayRequester: FocusRequester,
    continueKeys: List<String>,
    continueListState: LazyListState,
    continueRequesters: Map<String, FocusRequester>,
    featuredListState: LazyListState,
    firstFeatured: FocusRequester,
    recentMovieState: LazyListState,
    recentMovieRequests: List<FocusRequester>,
    recentSeriesState: LazyListState,
    recentSeriesRequests: List<FocusRequester>,
    rowBounds: SnapshotStateMap<HomeRow, RowY>,
    homeScroll: ScrollState,
    viewportHeight: MutableIntState,
    lastFocusedContinueKey: MutableState<String?>,
): Boolean = navigateRow(
    focusQueue,
    visibleRows,
    heroPlayRequester,
    continueKeys,
    continueListState,
    continueRequesters,
    featuredListState,
    firstFeatured,
    recentMovieState,
    recentMovieRequests,
    recentSeriesState,
    recentSeriesRequests,
    rowBounds,
    homeScroll,
    viewportHeight,
    lastFocusedContinueKey,
    4,
    1,
)

/**
 * Records "recent:series:<key>", then opens the item's category rather than the item. categoryId
 * is nullable and is passed through unchanged.
 */
private fun onRecentSeriesClick(
    onOpenSeriesCategory: (String?) -> Unit,
    activatedFocusKey: MutableState<String?>,
    item: CatalogItemEntity,
) {
    activatedFocusKey.value = "recent:series:${item.key}"
    onOpenSeriesCategory(item.categoryId)
}
