package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.Banner
import br.com.torrevia.iptv.core.model.HomeFeatured
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.ui.components.UltraText

/**
 * The body of Home: hero banner, "Continuar assistindo", "Em destaque",
 * "Filmes recentes" and "Séries" rows.
 */
@Composable
private fun HomeSectionsContent(
    banners: List<Banner>,
    hero: Banner,
    bannerIndex: MutableIntState,
    heroFocused: MutableState<Boolean>,
    focusQueue: DpadFocusQueue,
    visibleRows: List<Int>,
    activatedFocusKey: MutableState<String?>,
    onPlayBanner: (Banner) -> Unit,
    onOpenBannerInfo: (Banner) -> Unit,
    onOpenMovies: () -> Unit,
    heroPlayRequester: FocusRequester,
    heroInfoRequester: FocusRequester,
    topNavRequester: FocusRequester,
    continueWatching: List<WatchProgressEntity>,
    continueRequesters: Map<String, FocusRequester>,
    firstFeatured: FocusRequester?,
    homeFeatured: HomeFeatured,
    featuredRequesters: List<FocusRequester>,
    recentMovies: List<CatalogItemEntity>,
    recentMovieRequests: List<FocusRequester>,
    recentMovieFirst: FocusRequester?,
    recentSeries: List<CatalogItemEntity>,
    recentSeriesRequests: List<FocusRequester>,
    recentSeriesFirst: FocusRequester?,
    coverMap: Map<String, String>,
    continuePosterMap: State<Map<String, String>>,
    continueKeys: List<String>,
    lastFocusedContinueKey: MutableState<String?>,
    rowBounds: SnapshotStateMap<Int, Float>,
    viewportHeight: MutableIntState,
    homeScroll: ScrollState,
    continueListState: LazyListState,
    featuredListState: LazyListState,
    recentMovieState: LazyListState,
    recentSeriesState: LazyListState,
    onOpenSeriesCategory: (CatalogItemEntity) -> Unit,
    onOpenCatalogItem: (CatalogItemEntity) -> Unit,
    onResume: (WatchProgressEntity) -> Unit,
    catalog: CatalogRepository,
    featured: List<CatalogItemEntity>,
    featuredWidth: Dp,
    heroHeight: Dp,
    resumeImageHeight: Dp,
    continueHeight: Dp,
    featuredHeight: Dp,
    gap: Dp,
) {
    // Each activation records the activated item's id in activatedFocusKey before calling out; the
    // row click handlers do the same with the item id.
    val onHeroPlay = {
        activatedFocusKey.value = hero.id
        onPlayBanner(hero)
    }
    // Only movie banners open their own info; any other banner opens the movies screen instead.
    val onHeroInfo = {
        activatedFocusKey.value = hero.id
        if (hero.isMovie) onOpenBannerInfo(hero) else onOpenMovies()
    }
    // Down from the hero goes to the first continue-watching card if that card has a requester in
    // the map, otherwise to the first featured card; it is null when neither exists.
    val heroNextFocus = continueWatching.firstOrNull()?.contentKey?.let { continueRequesters[it] }
        ?: firstFeatured

    val onHeroFocused = { hasFocus: Boolean ->
        heroFocused.value = hasFocus
    }
    // Passed as the hero's auto-focus hook. It marks the first continue-watching entry as the last
    // focused one, and leaves the key unchanged when the row is empty. It always reports true.
    val focusContent = {
        if (continueWatching.isNotEmpty()) {
            lastFocusedContinueKey.value = continueWatching.firstOrNull()?.contentKey
        }
        true
    }

    // Sections register in rowBounds under fixed indices: 0 hero, 1 continue watching, 2 featured,
    // 3 recent movies, 4 series. Row code reads bounds by these indices, so keep them in this
    // order.
    HeroShowcase(
        banner = hero,
        index = bannerIndex.intValue,
        count = banners.size,
        onPlay = onHeroPlay,
        onInfo = onHeroInfo,
        playFocusRequester = heroPlayRequester,
        infoFocusRequester = heroInfoRequester,
        topNavFocusRequester = topNavRequester,
        nextFocusRequester = heroNextFocus,
        downFocusRequester = heroInfoRequester,
        onFocused = onHeroFocused,
        onAutoFocus = focusContent,
        modifier = Modifier
            .fillMaxWidth()
            .height(heroHeight)
            .then(sectionBounds(rowBounds, 0)),
    )
    Spacer(Modifier.height(gap))

    // Continue Watching
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = hd(22f))
            .height(continueHeight)
            .then(sectionBounds(rowBounds, 1)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        UltraText(
            text = "Continuar assistindo",
            fontSize = hi(18),
            bold = true,
        )
        Spacer(Modifier.height(hd(6f)))
        // The placeholder takes the same weighted space as the LazyRow, so the section keeps its
        // fixed continueHeight when nothing is in progress.
        if (continueWatching.isEmpty()) {
            EmptyContinueRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            )
        } else {
            LazyRow(
                state = continueListState,
                contentPadding = PaddingValues(horizontal = hd(4f), vertical = hd(4f)),
                horizontalArrangement = Arrangement.spacedBy(hd(12f)),
                overscrollEffect = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            ) {
                continueRowItems(
                    continueWatching, coverMap, catalog, resumeImageHeight, continueRequesters,
                    heroPlayRequester, firstFeatured, focusQueue, visibleRows, homeScroll, continueKeys,
                    lastFocusedContinueKey, continueListState, featuredListState, recentMovieState,
                    recentMovieRequests, recentSeriesState, recentSeriesRequests, activatedFocusKey,
                    onResume, continuePosterMap, rowBounds, viewportHeight
                )
            }
        }
    }
    Spacer(Modifier.height(gap))

    // Featured
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = hd(22f))
            .height(featuredHeight)
            .then(sectionBounds(rowBounds, 2)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        UltraText(
            text = "Em destaque",
            fontSize = hi(18),
            bold = true,
        )
        Spacer(Modifier.height(hd(6f)))
        LazyRow(
            state = featuredListState,
            contentPadding = PaddingValues(horizontal = hd(4f), vertical = hd(4f)),
            horizontalArrangement = Arrangement.spacedBy(hd(12f)),
            overscrollEffect = null,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            featuredRowItems(
                featured, homeFeatured, featuredWidth, featuredRequesters, heroInfoRequester,
                recentMovies, recentMovieFirst, recentSeries, recentSeriesFirst, focusQueue, visibleRows,
                homeScroll, heroPlayRequester, continueKeys, lastFocusedContinueKey, continueListState,
                continueRequesters, featuredListState, firstFeatured, recentMovieState, recentMovieRequests,
                recentSeriesState, recentSeriesRequests, activatedFocusKey, onOpenCatalogItem, rowBounds,
                viewportHeight
            )
        }
    }
    Spacer(Modifier.height(gap))

    // Filmes recentes
    val onMoviesUp = {
        (firstFeatured ?: heroPlayRequester).requestFocus()
        true
    }
    // Down is consumed only when the Séries row has a requester to focus. With an empty row it
    // returns false, so the key event is not consumed here.
    val onMoviesDown = {
        recentSeriesRequests.firstOrNull()?.requestFocus()
        recentSeriesRequests.isNotEmpty()
    }
    val onMovieClick = { item: CatalogItemEntity ->
        activatedFocusKey.value = item.id
        onOpenCatalogItem(item)
    }
    RecentHomeRow(
        "Filmes recentes",
        recentMovies,
        recentMovieRequests,
        recentMovieState,
        firstFeatured ?: heroPlayRequester,
        if (recentSeries.isNotEmpty()) recentSeriesFirst else null,
        coverMap,
        featuredWidth,
        featuredHeight,
        sectionBounds(rowBounds, 3),
        onMoviesUp,
        onMoviesDown,
        onMovieClick,
    )
    Spacer(Modifier.height(gap))

    // Séries
    val onSeriesUp = {
        (recentMovieRequests.firstOrNull() ?: firstFeatured ?: heroPlayRequester).requestFocus()
        true
    }
    // Séries is the last row, so Down is never consumed here.
    val onSeriesDown = { false }
    val onSeriesClick = { item: CatalogItemEntity ->
        activatedFocusKey.value = item.id
        onOpenSeriesCategory(item)
    }
    // The declared up target follows the same fallback. When movies exist, recentMovieFirst is
    // used even if it is null.
    RecentHomeRow(
        "Séries",
        recentSeries,
        recentSeriesRequests,
        recentSeriesState,
        if (recentMovies.isNotEmpty()) recentMovieFirst else (firstFeatured ?: heroPlayRequester),
        null,
        coverMap,
        featuredWidth,
        featuredHeight,
        sectionBounds(rowBounds, 4),
        onSeriesUp,
        onSeriesDown,
        onSeriesClick,
    )
    // The trailing spacer is a fixed 16 instead of gap, leaving room below the last row when
    // scrolled to the end.
    Spacer(Modifier.height(hd(16f)))
}
