package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.AppAppearance
import br.com.torrevia.iptv.core.model.Banner
import br.com.torrevia.iptv.core.model.HomeFeatured
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.DpadNavigation
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.ui.components.ScreenBackground
import kotlinx.coroutines.delay

@Composable
fun HomeScreen(
    banners: List<Banner>,
    appearance: AppAppearance,
    homeFeatured: HomeFeatured,
    provisioning: IptvProvisioning,
    catalog: CatalogRepository,
    onOpenMovies: () -> Unit,
    onOpenSeriesCategory: (String) -> Unit,
    onPlayBanner: (Banner) -> Unit,
    onOpenBannerInfo: (Banner) -> Unit,
    onOpenCatalogItem: (CatalogItemEntity) -> Unit,
    onResume: (WatchProgressEntity) -> Unit,
    topNavRequester: FocusRequester? = null,
    contentEntryRequester: FocusRequester? = null,
    restoreFocusSignal: Int = 0
) {
    val recentMovies by catalog.recent("movie", limit = 60).collectAsState(initial = emptyList())
    val rawContinueWatching by catalog.continueWatching(limit = 30).collectAsState(initial = emptyList())
    val movieCategories by catalog.categories("movie").collectAsState(initial = emptyList())
    val seriesCategories by catalog.categories("series").collectAsState(initial = emptyList())
    // Itens de categorias adultas ou com título adulto ficam fora das fileiras.
    val adultCategoryIds = remember(movieCategories, seriesCategories) {
        (movieCategories + seriesCategories)
            .filter { AdultContentPolicy.isAdult(it) }
            .mapTo(HashSet()) { it.id }
    }
    val continueWatching = remember(rawContinueWatching, adultCategoryIds) {
        rawContinueWatching
            .filterNot { it.categoryId in adultCategoryIds || AdultContentPolicy.isAdultText(it.title) }
            .take(20)
    }
    val continueIdentity = remember(continueWatching) {
        continueWatching.joinToString("|") { continueKeyOf(it) }
    }
    // Capas dos cards de continuar assistindo; em caso de falha usa o pôster salvo.
    val continuePosterMap = produceState(
        initialValue = emptyMap<String, String>(),
        continueIdentity
    ) {
        // Keyed on the joined keys rather than the list. Any failure falls back to each item's own
        // poster, keyed by contentKey.
        value = runCatching { catalog.progressDisplayPosters(continueWatching) }
            .getOrElse { continueWatching.associate { it.contentKey to it.poster } }
    }
    val recentMoviesVisible = remember(recentMovies, adultCategoryIds) {
        recentMovies
            .filterNot { it.categoryId in adultCategoryIds || AdultContentPolicy.isAdultText(it.title) }
            .take(20)
    }
    // A fileira de séries vem das plataformas em destaque.
    val recentSeries = remember(homeFeatured.platforms, seriesCategories) {
        HomePlatformPolicy.cards(homeFeatured.platforms, seriesCategories)
    }
    val recentMovieFirst = remember { FocusRequester() }
    val recentSeriesFirst = remember { FocusRequester() }
    val recentMovieKeys = recentMoviesVisible.map { it.key }
    val recentSeriesKeys = recentSeries.map { it.key }
    val recentMovieRequesters = remember(recentMovieKeys) {
        // The first card reuses a requester that is created once, so references held outside this
        // list still point at the first card after the keys change. The other requesters are
        // rebuilt only when the key list changes.
        recentMovieKeys.mapIndexed { index, _ -> if (index == 0) recentMovieFirst else FocusRequester() }
    }
    val recentSeriesRequesters = remember(recentSeriesKeys) {
        recentSeriesKeys.mapIndexed { index, _ -> if (index == 0) recentSeriesFirst else FocusRequester() }
    }
    val recentMovieState = rememberLazyListState()
    val recentSeriesState = rememberLazyListState()
    val heroFocused = remember { mutableStateOf(false) }
    // Survives recreation so focus can return to the card that was last opened.
    val activatedFocusKey = rememberSaveable { createActivatedFocusKeyState() }
    val consumedRestoreGeneration = rememberSaveable { createConsumedRestoreSignalState() }
    val bannerIndex = remember { mutableIntStateOf(0) }
    val bannerIdentity = remember(banners) { banners.joinToString("|") { bannerKeyOf(it) } }
    val localHeroPlayFocus = remember { FocusRequester() }
    // A requester from the caller replaces the local one, so the caller can move focus to the play
    // button.
    val heroPlayFocus = contentEntryRequester ?: localHeroPlayFocus
    val heroInfoFocus = remember { FocusRequester() }
    val continueKeys = remember(continueWatching) { continueWatching.map { it.contentKey } }
    // Looked up by key because the restore target is a contentKey. With duplicate keys only one
    // requester is kept.
    val continueRequesters = remember(continueKeys) { continueKeys.associateWith { FocusRequester() } }
    val continueRowState = rememberLazyListState()
    // Volta ao primeiro card sempre que a lista muda.
    val lastFocusedContinueKey = remember(continueKeys) { mutableStateOf(continueKeys.firstOrNull()) }
    val featuredFirst = remember { FocusRequester() }
    val featuredSeriesFirst = remember { FocusRequester() }
    // A new banner list starts again from the first banner.
    LaunchedEffect(bannerIdentity) {
        bannerIndex.intValue = 0
    }
    LaunchedEffect(bannerIdentity, heroFocused.value) {
        if (heroFocused.value) return@LaunchedEffect
        // Rotation needs at least two banners. Focusing the hero restarts this effect and stops
        // it, and unfocusing starts a fresh 14 s wait. For example, with 3 banners index 2 wraps
        // to 0.
        while (banners.size > 1) {
            delay(14_000)
            bannerIndex.intValue = (bannerIndex.intValue + 1) % banners.size
        }
    }
    // Null when there are no banners.
    val hero = banners.getOrNull(bannerIndex.intValue)
    val featuredMovieIdentity = remember(homeFeatured.movies) {
        homeFeatured.movies.joinToString("|") { movieKeyOf(it) }
    }
    // A resolução dos destaques ocorre fora da composição.
    val featuredMovies by produceState(initialValue = emptyList<CatalogItemEntity>(), featuredMovieIdentity) {
        value = resolveHomeFeatured(homeFeatured.movies, "movie", catalog)
    }
    val featuredSeriesIdentity = remember(homeFeatured.series) {
        homeFeatured.series.joinToString("|") { seriesKeyOf(it) }
    }
    val featuredSeries by produceState(initialValue = emptyList<CatalogItemEntity>(), featuredSeriesIdentity) {
        value = resolveHomeFeatured(homeFeatured.series, "series", catalog)
    }
    val featuredMovieKeys = remember(featuredMovies) { featuredMovies.map { it.key } }
    val featuredSeriesKeys = remember(featuredSeries) { featuredSeries.map { it.key } }
    val featuredMovieRequesters = remember(featuredMovieKeys) {
        featuredMovieKeys.mapIndexed { index, _ -> if (index == 0) featuredFirst else FocusRequester() }
    }
    val featuredSeriesRequesters = remember(featuredSeriesKeys) {
        featuredSeriesKeys.mapIndexed { index, _ -> if (index == 0) featuredSeriesFirst else FocusRequester() }
    }
    val featuredRowState = rememberLazyListState()
    val featured = featuredMovies + featuredSeries
    // take() keeps requesters aligned with the resolved items, so a requester list computed for an
    // older result never yields more entries than cards.
    val featuredRequesters = featuredMovieRequesters.take(featuredMovies.size) +
        featuredSeriesRequesters.take(featuredSeries.size)
    val firstContentRequester = featuredRequesters.firstOrNull()
    // When two featured items share a key, the later backdrop wins.
    val coverMap = remember(featured) { featured.associate { it.key to it.backdrop } }
    val homeScrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    val dpadFocusQueue = remember(scope) { DpadFocusQueue(scope) }
    val visibleSectionBounds = remember { mutableStateMapOf<Int, Pair<Int, Int>>() }
    val viewportHeight = remember { mutableIntStateOf(1) }
    // Seções exibidas: 0 banner, 1 continuar assistindo, 2 destaques, 3 filmes, 4 séries.
    val visibleSections = buildList {
        // The banner section is always listed, even when there is no hero.
        add(0)
        if (continueWatching.isNotEmpty()) add(1)
        if (featured.isNotEmpty()) add(2)
        if (recentMoviesVisible.isNotEmpty()) add(3)
        if (recentSeries.isNotEmpty()) add(4)
    }
    LaunchedEffect(heroFocused.value) {
        // Focusing the hero scrolls the page back to the top.
        if (heroFocused.value) homeScrollState.scrollTo(0)
    }
    LaunchedEffect(
        restoreFocusSignal,
        continueKeys,
        featuredMovieKeys,
        featuredSeriesKeys,
        recentMovieKeys,
        recentSeriesKeys
    ) {
        // Restore runs only for a signal newer than the last consumed one, and the saved
        // generation keeps a reapplied signal from moving focus again after recreation. The early
        // returns below skip the consume step, so a target whose row has not loaded yet is retried
        // when the key lists change.
        if (restoreFocusSignal <= consumedRestoreGeneration.intValue) return@LaunchedEffect
        val target = activatedFocusKey.value ?: return@LaunchedEffect
        // Continue keys are checked first, so a key that is also in the featured row resolves to
        // the continue row.
        val continueIndex = continueKeys.indexOf(target)
        if (continueIndex >= 0) {
            revealSection(visibleSectionBounds, homeScrollState, viewportHeight, 1)
            DpadNavigation.focusListItem(continueRowState, continueIndex, continueRequesters[target])
        } else if (target.startsWith("recent:movie:")) {
            val index = recentMovieKeys.indexOf(target.removePrefix("recent:movie:"))
            if (index >= 0) {
                revealSection(visibleSectionBounds, homeScrollState, viewportHeight, 3)
                DpadNavigation.focusListItem(recentMovieState, index, recentMovieRequesters[index])
            }
        } else if (target.startsWith("recent:series:")) {
            val index = recentSeriesKeys.indexOf(target.removePrefix("recent:series:"))
            if (index >= 0) {
                revealSection(visibleSectionBounds, homeScrollState, viewportHeight, 4)
                DpadNavigation.focusListItem(recentSeriesState, index, recentSeriesRequesters[index])
            }
        } else {
            val featuredKeys = featuredMovieKeys + featuredSeriesKeys
            // Movies come before series, so an index into the joined keys matches the joined
            // requesters. For example, with 3 movies and 2 series, index 4 is the second series.
            val featuredItemRequesters = featuredMovieRequesters.take(featuredMovieKeys.size) +
                featuredSeriesRequesters.take(featuredSeriesKeys.size)
            val index = featuredKeys.indexOf(target)
            if (index >= 0) {
                revealSection(visibleSectionBounds, homeScrollState, viewportHeight, 2)
                DpadNavigation.focusListItem(
                    featuredRowState,
                    index,
                    featuredItemRequesters.getOrNull(index)
                )
            } else {
                val requester = when (target) {
                    "hero:play" -> heroPlayFocus
                    "hero:info" -> heroInfoFocus
                    else -> null
                } ?: return@LaunchedEffect
                revealSection(visibleSectionBounds, homeScrollState, viewportHeight, 0)
                requester.requestFocus()
            }
        }
        // Consumed only after focus was requested, so a later signal with the same target still
        // restores.
        consumedRestoreGeneration.intValue = restoreFocusSignal
    }
    ScreenBackground("", overlayColor = Color.Transparent) {
        homeContent(
            viewportHeight, homeScrollState, hero, banners, activatedFocusKey,
            onPlayBanner, onOpenBannerInfo, onOpenMovies, heroPlayFocus, heroInfoFocus,
            topNavRequester, continueWatching, firstContentRequester,
            dpadFocusQueue, visibleSections, continueKeys, lastFocusedContinueKey,
            continueRowState, continueRequesters,
            featuredRowState, recentMovieState, recentMovieRequesters, recentSeriesState, recentSeriesRequesters,
            recentMoviesVisible, recentSeries, recentSeriesFirst,
            coverMap, onOpenCatalogItem, recentMovieFirst, onOpenSeriesCategory, bannerIndex,
            heroFocused, visibleSectionBounds, continuePosterMap, catalog, onResume,
            featured, homeFeatured, featuredRequesters
        )
    }
}
