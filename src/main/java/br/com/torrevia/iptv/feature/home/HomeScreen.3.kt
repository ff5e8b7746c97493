package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.onGloballyPositioned
import br.com.torrevia.iptv.core.model.Banner
import br.com.torrevia.iptv.core.model.HomeFeatured
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import kotlin.math.min

/**
 * Reads as 1f wherever no provider is set above.
 */
private val LocalHomeUiScale = compositionLocalOf { 1f }

// Sizes the home content from the measured box, provides the UI scale and the
// bring-into-view specs, then lays out the rows.
@Composable
private fun BoxScope.homeScreenContent(
    viewportHeight: MutableIntState,
    homeScroll: ScrollState,
    hero: Banner,
    banners: List<Banner>,
    activatedFocusKey: MutableState<String?>,
    onPlayBanner: (Banner) -> Unit,
    onOpenBannerInfo: (Banner) -> Unit,
    onOpenMovies: () -> Unit,
    heroPlayRequester: FocusRequester,
    heroInfoRequester: FocusRequester,
    topNavRequester: FocusRequester,
    continueWatching: List<WatchProgress>,
    firstFeatured: FocusRequester,
    focusQueue: DpadFocusQueue,
    visibleRows: List<HomeCatalogRow>,
    continueKeys: List<String>,
    lastFocusedContinueKey: MutableState<String?>,
    continueListState: LazyListState,
    continueRequesters: Map<String, FocusRequester>,
    featuredListState: LazyListState,
    recentMovieState: LazyListState,
    recentMovieRequests: List<FocusRequester>,
    recentSeriesState: LazyListState,
    recentSeriesRequests: List<FocusRequester>,
    recentMovies: List<CatalogItem>,
    recentSeries: List<CatalogItem>,
    recentSeriesFirst: FocusRequester,
    coverMap: Map<String, Painter?>,
    onOpenCatalogItem: (CatalogItem) -> Unit,
    recentMovieFirst: FocusRequester,
    onOpenSeriesCategory: (CatalogItem) -> Unit,
    bannerIndex: MutableIntState,
    heroFocused: MutableState<Boolean>,
    rowBounds: SnapshotStateMap<String, Pair<Float, Float>>,
    continuePosterMap: State<Map<String, Painter?>>,
    catalog: CatalogRepository,
    onResume: (WatchProgress) -> Unit,
    featured: List<CatalogItem>,
    homeFeatured: HomeFeatured,
    featuredRequesters: List<FocusRequester>
) {
    // Stores the laid-out height in pixels for the rows. maxWidth and maxHeight below are in dp.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { viewportHeight.value = it.size.height }
    ) {
    // The smaller of the width ratio to 960 and the height ratio to 486 wins, so the layout fits
    // both ways. For example, 1280x720 dp gives min(1.333, 1.481) = 1.333, and 400x300 dp gives
    // 0.417, which is clamped up to 0.6.
    val uiScale = min(maxWidth.value / 960f, maxHeight.value / 486f).coerceIn(0.6f, 2.4f)
    // Captured before the provider below replaces it, so the rows can get the platform spec back.
    // Reading it inside the provider would return the home vertical spec.
    val baseBringIntoViewSpec = LocalBringIntoViewSpec.current
    val homeBringIntoViewSpec = HomeVerticalBringIntoViewSpec
    CompositionLocalProvider(
        LocalHomeUiScale provides uiScale,
        LocalBringIntoViewSpec provides homeBringIntoViewSpec
    ) {
    // The whole home screen scrolls as one column driven by homeScroll. The same state is passed
    // to the rows.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(homeScroll),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
            val contentGap = hd(10f)
            val contentPadding = hd(12f)
            // Taken from the box's constraints, so the hero follows the real viewport and not the
            // scroll content.
            val scaledViewportHeight = maxHeight
            val contentViewportHeight = scaledViewportHeight - contentPadding
            // The hero gets 49% of the height left after padding. For example, 540 dp with 12 dp
            // of padding gives about 258.7 dp.
            val heroHeight = contentViewportHeight * 0.49f
            val continueHeight = hd(168f)
            val featuredHeight = hd(119f)
            val continueInfoHeight = hd(82f)
            // The image takes whatever the info strip leaves. The floor keeps it at least hd(42f)
            // tall if the info height grows.
            val continueImageHeight = (continueHeight - continueInfoHeight).coerceAtLeast(hd(42f))
            val featuredInfoHeight = hd(39f)
            val featuredImageHeight = (featuredHeight - featuredInfoHeight).coerceAtLeast(hd(42f))
            // The width follows the image height at 16:9. For example, an 80 dp image gives a card
            // about 142.2 dp wide.
            val featuredWidth = featuredImageHeight * (16f / 9f)
            val horizontalBringIntoViewSpec = baseBringIntoViewSpec

            // Puts the captured base spec back for everything inside the rows. Only the column's
            // vertical scroll, set up under the outer provider, uses
            // HomeVerticalBringIntoViewSpec.
            CompositionLocalProvider(LocalBringIntoViewSpec provides horizontalBringIntoViewSpec) {
                homeRowsContent(
                    hero = hero,
                    banners = banners,
                    activatedFocusKey = activatedFocusKey,
                    onPlayBanner = onPlayBanner,
                    onOpenBannerInfo = onOpenBannerInfo,
                    onOpenMovies = onOpenMovies,
                    heroPlayRequester = heroPlayRequester,
                    heroInfoRequester = heroInfoRequester,
                    topNavRequester = topNavRequester,
                    continueWatching = continueWatching,
                    firstFeatured = firstFeatured,
                    focusQueue = focusQueue,
                    visibleRows = visibleRows,
                    homeScroll = homeScroll,
                    continueKeys = continueKeys,
                    lastFocusedContinueKey = lastFocusedContinueKey,
                    continueListState = continueListState,
                    continueRequesters = continueRequesters,
                    featuredListState = featuredListState,
                    recentMovieState = recentMovieState,
                    recentMovieRequests = recentMovieRequests,
                    recentSeriesState = recentSeriesState,
                    recentSeriesRequests = recentSeriesRequests,
                    heroHeight = heroHeight,
                    contentGap = contentGap,
                    continueHeight = continueHeight,
                    featuredHeight = featuredHeight,
                    recentMovies = recentMovies,
                    recentSeries = recentSeries,
                    recentSeriesFirst = recentSeriesFirst,
                    coverMap = coverMap,
                    featuredWidth = featuredWidth,
                    onOpenCatalogItem = onOpenCatalogItem,
                    recentMovieFirst = recentMovieFirst,
                    onOpenSeriesCategory = onOpenSeriesCategory,
                    bannerIndex = bannerIndex,
                    heroFocused = heroFocused,
                    rowBounds = rowBounds,
                    viewportHeight = viewportHeight,
                    continuePosterMap = continuePosterMap,
                    catalog = catalog,
                    continueImageHeight = continueImageHeight,
                    onResume = onResume,
                    featured = featured,
                    homeFeatured = homeFeatured,
                    featuredRequesters = featuredRequesters
                )
            }
        }
    }
    }
}
