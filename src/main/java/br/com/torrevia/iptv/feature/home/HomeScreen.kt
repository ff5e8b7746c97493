/*
 * Builds the TV home screen: a rotating hero banner, then rows for continue watching, featured
 * titles, recent movies and series, all in one vertically scrolling column whose sizes follow a
 * scale factor taken from the available space. HomeScreen collects the catalog flows, filters out
 * adult entries, resolves the configured featured items in coroutines, and owns every focus
 * requester, list state and scroll state; homeContent and homeRowsContent only lay these out and
 * wire the callbacks. Vertical D-pad moves go through navigateRow. It picks the next section,
 * scrolls it into view with revealSection using the bounds that sectionBounds records, and then
 * focuses an item. Activating an item stores a focus key. When the caller raises
 * restoreFocusSignal above the last consumed value, HomeScreen scrolls back to that section and
 * refocuses the item.
 */
package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.assets.rememberPortalAssetModel
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.AppAppearance
import br.com.torrevia.iptv.core.model.Banner
import br.com.torrevia.iptv.core.model.HomeFeatured
import br.com.torrevia.iptv.core.model.HomeFeaturedItem
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.DpadNavigation
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.ui.components.ScreenBackground
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.delay

/**
 * Pause between automatic hero advances. The rotation loop in HomeScreen waits this long before
 * each step, so the first change after focus leaves the hero comes a full interval later, not
 * partway through one.
 */
private const val BANNER_INTERVAL_MS = 14_000L

// Never scrolls the vertical list on its own to bring a focused child into view.
private val HomeVerticalBringIntoViewSpec = object : BringIntoViewSpec {
    // The offset, size and container size are all ignored, so a focus change never moves the
    // column. Vertical position changes only through revealSection and the scrollTo(0) that runs
    // when the hero gains focus.
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float = 0f
}

// Scale factor applied to the home screen's dimensions.
private val LocalHomeUiScale: ProvidableCompositionLocal<Float> = compositionLocalOf { 1f }

/**
 * Multiplies by the scale provided in homeContent and converts to dp. At scale 1.333, hd(10f)
 * gives about 13.33dp. Outside that provider the default of 1f leaves values unchanged.
 */
@Composable
private fun hd(value: Float): Dp = (LocalHomeUiScale.current * value).dp

/**
 * Scales integer sizes such as font sizes, rounding to the nearest integer and never going below
 * 1. At scale 0.6, hi(18) is 10.8 and rounds to 11, while hi(1) is 0.6, rounds to 1 and is held at
 * 1.
 */
@Composable
private fun hi(value: Int): Int = (value.toFloat() * LocalHomeUiScale.current).roundToInt().coerceAtLeast(1)

/**
 * Owns all of the home screen's state and passes it down. A non-null contentEntryRequester
 * replaces the local Play-button requester, so the caller can move focus straight onto the hero's
 * Play button. A restoreFocusSignal larger than the last consumed one asks for focus to return to
 * the last activated item.
 */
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
    // Each flow starts as an empty list, so the first compositions show only the hero and the
    // empty continue row until the database emits. Up to 60 recent movies are read; after the
    // adult filter below, at most 20 are kept.
    val recentMovies by catalog.recent("movie", limit = 60).collectAsState(initial = emptyList())
    // Reads up to 30 progress entries; the filter below keeps at most 20 of them.
    val rawContinueWatching by catalog.continueWatching(limit = 30).collectAsState(initial = emptyList())
    // Movie and series categories feed the adult category id set. The series categories also feed
    // the platform cards of the series row.
    val movieCategories by catalog.categories("movie").collectAsState(initial = emptyList())
    val seriesCategories by catalog.categories("series").collectAsState(initial = emptyList())
    // Itens de categorias adultas ou com título adulto ficam fora das fileiras.
    val adultCategoryIds = remember(movieCategories, seriesCategories) {
        (movieCategories + seriesCategories)
            .filter { AdultContentPolicy.isAdult(it) }
            .mapTo(HashSet()) { it.id }
    }
    // Drops entries whose category id is in adultCategoryIds or whose title
    // AdultContentPolicy.isAdultText flags, then keeps the first 20. Recomputed only when the raw
    // list or the id set changes.
    val continueWatching = remember(rawContinueWatching, adultCategoryIds) {
        rawContinueWatching
            .filterNot { it.categoryId in adultCategoryIds || AdultContentPolicy.isAdultText(it.title) }
            .take(20)
    }
    // The identity joins contentKey and updatedAt for each entry, for example "a:100|b:250".
    // Resuming an item changes its updatedAt and so relaunches the poster lookup below, while a
    // re-emitted but equal list keeps the previous result.
    val continueIdentity = remember(continueWatching) {
        continueWatching.joinToString("|") { it.continueSortKey() }
    }
    // Capas dos cards de continuar assistindo; em caso de falha usa o pôster salvo.
    val continuePosterMap = produceState(
        initialValue = emptyMap<String, String>(),
        continueIdentity
    ) {
        // Any exception from the catalog lookup is replaced by a map built from each entry's saved
        // poster, keyed by contentKey, the same key continueRowItems uses to read it.
        value = runCatching { catalog.progressDisplayPosters(continueWatching) }
            .getOrElse { continueWatching.associate { it.contentKey to it.poster } }
    }
    // Applies the same adult filter and cap of 20 as the continue list.
    val recentMoviesVisible = remember(recentMovies, adultCategoryIds) {
        recentMovies
            .filterNot { it.categoryId in adultCategoryIds || AdultContentPolicy.isAdultText(it.title) }
            .take(20)
    }
    // A fileira de séries vem das plataformas em destaque.
    val recentSeries = remember(homeFeatured.platforms, seriesCategories) {
        // HomePlatformPolicy.cards builds the series row from the featured platforms and the
        // series categories. It is recomputed only when one of those inputs changes.
        HomePlatformPolicy.cards(homeFeatured.platforms, seriesCategories)
    }
    // Stable first-card requesters survive list changes. Each one fills index 0 of its row's
    // requester list, so the focusUp and focusDown targets handed to neighbouring rows keep
    // pointing at a live card.
    val recentMovieFirst = remember { FocusRequester() }
    val recentSeriesFirst = remember { FocusRequester() }
    // The key lists are compared by equality in remember below. The requester lists are therefore
    // rebuilt only when the keys or their order change, not on every recomposition.
    val recentMovieKeys = recentMoviesVisible.map { it.key }
    val recentSeriesKeys = recentSeries.map { it.key }
    // Requesters line up with item indexes: entry 0 is the stable first requester and the rest are
    // fresh. A changed key list replaces every requester except the first.
    val recentMovieRequesters = remember(recentMovieKeys) {
        recentMovieKeys.mapIndexed { index, _ -> if (index == 0) recentMovieFirst else FocusRequester() }
    }
    val recentSeriesRequesters = remember(recentSeriesKeys) {
        recentSeriesKeys.mapIndexed { index, _ -> if (index == 0) recentSeriesFirst else FocusRequester() }
    }
    // The list states are kept here so that navigateRow and the restore effect can scroll rows
    // that are composed further down the tree.
    val recentMovieState = rememberLazyListState()
    val recentSeriesState = rememberLazyListState()
    // True while any part of the hero holds focus. It pauses banner rotation and triggers the
    // scroll to the top.
    val heroFocused = remember { mutableStateOf(false) }
    // Both values use rememberSaveable, so the last activated key and the consumed signal outlive
    // the composition through saved state. A restore request already handled is then not replayed.
    val activatedFocusKey = rememberSaveable { createEmptyState() }
    val consumedRestoreGeneration = rememberSaveable { createConsumedRestoreSignalState() }
    // Plain remember, so the banner position starts again at 0 whenever this state is recreated.
    val bannerIndex = remember { mutableIntStateOf(0) }
    // The identity joins id, imageUrl and contentId per banner, for example
    // "7:a.jpg:42|8:b.jpg:43". The effects keyed on it restart only when the banner content really
    // changes.
    val bannerIdentity = remember(banners) { banners.joinToString("|") { it.bannerKey() } }
    val localHeroPlayFocus = remember { FocusRequester() }
    // Prefers the caller's requester, so focus the caller sends into Home lands on the same Play
    // button that restore and navigateRow use.
    val heroPlayFocus = contentEntryRequester ?: localHeroPlayFocus
    val heroInfoFocus = remember { FocusRequester() }
    val continueKeys = remember(continueWatching) { continueWatching.map { it.contentKey } }
    // Continue requesters are a map keyed by contentKey, so the restore effect can look a
    // requester up directly by the stored key. The map is rebuilt whenever the keys change.
    val continueRequesters = remember(continueKeys) { continueKeys.associateWith { FocusRequester() } }
    val continueRowState = rememberLazyListState()
    // Volta ao primeiro card sempre que a lista muda.
    val lastFocusedContinueKey = remember(continueKeys) { mutableStateOf(continueKeys.firstOrNull()) }
    // Stable index-0 requesters for the featured movie and series lists, used in the same way as
    // the recent-row firsts.
    val featuredFirst = remember { FocusRequester() }
    val featuredSeriesFirst = remember { FocusRequester() }
    // Goes back to the first banner whenever the banner set changes, so the index never stays past
    // the end of a shorter list. The hero lookup below uses getOrNull to cover the frame before
    // this reset applies.
    LaunchedEffect(bannerIdentity) {
        bannerIndex.intValue = 0
    }
    // Restarts whenever the banners or the hero focus change. While the hero is focused it returns
    // at once, and with zero or one banner the loop body never runs.
    LaunchedEffect(bannerIdentity, heroFocused.value) {
        if (heroFocused.value) return@LaunchedEffect
        while (banners.size > 1) {
            delay(BANNER_INTERVAL_MS)
            // Wraps at the end. With 3 banners and index 2, the next value is (2 + 1) % 3 = 0.
            bannerIndex.intValue = (bannerIndex.intValue + 1) % banners.size
        }
    }
    // The hero is null when there are no banners. HeroShowcase then draws no artwork, and Info
    // opens the movies screen.
    val hero = banners.getOrNull(bannerIndex.intValue)
    // The identity joins contentId and backdrop per configured item, so editing either one
    // triggers a new resolution.
    val featuredMovieIdentity = remember(homeFeatured.movies) {
        homeFeatured.movies.joinToString("|") { it.featuredKey() }
    }
    // A resolução dos destaques ocorre fora da composição.
    val featuredMovies by produceState(initialValue = emptyList<CatalogItemEntity>(), featuredMovieIdentity) {
        value = resolveHomeFeatured(homeFeatured.movies, "movie", catalog)
    }
    val featuredSeriesIdentity = remember(homeFeatured.series) {
        homeFeatured.series.joinToString("|") { it.featuredKey() }
    }
    // Series are resolved in the same way, in their own coroutine keyed by their own identity.
    val featuredSeries by produceState(initialValue = emptyList<CatalogItemEntity>(), featuredSeriesIdentity) {
        value = resolveHomeFeatured(homeFeatured.series, "series", catalog)
    }
    val featuredMovieKeys = remember(featuredMovies) { featuredMovies.map { it.key } }
    val featuredSeriesKeys = remember(featuredSeries) { featuredSeries.map { it.key } }
    // Same index-aligned scheme as the recent rows, with the stable requester at index 0.
    val featuredMovieRequesters = remember(featuredMovieKeys) {
        featuredMovieKeys.mapIndexed { index, _ -> if (index == 0) featuredFirst else FocusRequester() }
    }
    val featuredSeriesRequesters = remember(featuredSeriesKeys) {
        featuredSeriesKeys.mapIndexed { index, _ -> if (index == 0) featuredSeriesFirst else FocusRequester() }
    }
    val featuredRowState = rememberLazyListState()
    // The featured row shows movies first and then series. featuredRequesters follows the same
    // order, so the card at index i uses featuredRequesters[i].
    val featured = featuredMovies + featuredSeries
    // Each take caps a requester list at its item count, keeping the combined list exactly as long
    // as the featured list.
    val featuredRequesters = featuredMovieRequesters.take(featuredMovies.size) +
        featuredSeriesRequesters.take(featuredSeries.size)
    // Null when there are no featured items. Callers then fall back to the hero Play requester.
    val firstContentRequester = featuredRequesters.firstOrNull()
    // Maps each featured key to its backdrop. Recent rows look cards up here by item key and
    // continue cards by contentKey, so a title that also appears in featured can borrow its
    // backdrop.
    val coverMap = remember(featured) { featured.associate { it.key to it.backdrop } }
    val homeScrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    // One queue per coroutine scope. Every vertical move from the hero, continue and featured rows
    // is handed to it through navigateRow.
    val dpadFocusQueue = remember(scope) { DpadFocusQueue(scope) }
    // Maps a section index to its top Y and height in pixels. sectionBounds writes it and
    // revealSection reads it.
    val visibleSectionBounds = remember { mutableStateMapOf<Int, Pair<Int, Int>>() }
    // The viewport height in pixels. It starts at 1 until homeContent's first layout reports the
    // real height.
    val viewportHeight = remember { mutableIntStateOf(1) }
    // Seções exibidas: 0 banner, 1 continuar assistindo, 2 destaques, 3 filmes, 4 séries.
    val visibleSections = buildList {
        // The hero is always first, so the list is never empty. The other sections join in
        // top-to-bottom screen order only when they have content.
        add(ROW_HERO)
        if (continueWatching.isNotEmpty()) add(ROW_CONTINUE)
        if (featured.isNotEmpty()) add(2)
        if (recentMoviesVisible.isNotEmpty()) add(3)
        if (recentSeries.isNotEmpty()) add(4)
    }
    // Gaining hero focus scrolls the column back to the top so the whole banner shows. Losing
    // focus does nothing here.
    LaunchedEffect(heroFocused.value) {
        if (heroFocused.value) homeScrollState.scrollTo(0)
    }
    // All key lists are effect keys. If the target's list has not loaded yet, the early returns
    // leave the signal unconsumed, and a later change to the keys reruns this effect and tries
    // again.
    LaunchedEffect(
        restoreFocusSignal,
        continueKeys,
        featuredMovieKeys,
        featuredSeriesKeys,
        recentMovieKeys,
        recentSeriesKeys
    ) {
        // With consumed 2 and signal 3 the restore runs. A recomposition that still carries signal
        // 3 then stops here.
        if (restoreFocusSignal <= consumedRestoreGeneration.intValue) return@LaunchedEffect
        // Nothing has been activated yet, so there is nothing to restore, and the signal stays
        // unconsumed.
        val target = activatedFocusKey.value ?: return@LaunchedEffect
        // Continue keys are checked first, because clicks in that row store the bare contentKey.
        val continueIndex = continueKeys.indexOf(target)
        if (continueIndex >= 0) {
            revealSection(visibleSectionBounds, homeScrollState, viewportHeight, ROW_CONTINUE)
            DpadNavigation.focusListItem(continueRowState, continueIndex, continueRequesters[target])
        } else if (target.startsWith("recent:movie:")) {
            // Recent-row clicks store the item key behind a prefix. Removing the prefix gives the
            // key to look up; "recent:movie:abc" searches for "abc".
            val index = recentMovieKeys.indexOf(target.removePrefix("recent:movie:"))
            if (index >= 0) {
                revealSection(visibleSectionBounds, homeScrollState, viewportHeight, 3)
                DpadNavigation.focusListItem(recentMovieState, index, recentMovieRequesters[index])
            } else return@LaunchedEffect
        } else if (target.startsWith("recent:series:")) {
            val index = recentSeriesKeys.indexOf(target.removePrefix("recent:series:"))
            if (index >= 0) {
                revealSection(visibleSectionBounds, homeScrollState, viewportHeight, 4)
                DpadNavigation.focusListItem(recentSeriesState, index, recentSeriesRequesters[index])
            } else return@LaunchedEffect
        } else {
            // Featured clicks store the bare item key. These lists are rebuilt in the row's
            // movie-then-series order, so the index found matches the card position.
            val featuredKeys = featuredMovieKeys + featuredSeriesKeys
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
                // The hero buttons store fixed strings. Any other unmatched key ends the effect
                // without consuming the signal.
                val requester = when (target) {
                    "hero:play" -> heroPlayFocus
                    "hero:info" -> heroInfoFocus
                    else -> null
                } ?: return@LaunchedEffect
                // The hero is scrolled into view first, then the button is focused directly, with
                // no list to position.
                revealSection(visibleSectionBounds, homeScrollState, viewportHeight, ROW_HERO)
                requester.requestFocus()
            }
        }
        // Records the signal only once a target was found. Every early return above leaves it
        // unconsumed.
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

// Sizes the home content from the measured box, provides the UI scale and the
// bring-into-view specs, then lays out the rows.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun BoxScope.homeContent(
    viewportHeight: MutableIntState,
    homeScroll: ScrollState,
    hero: Banner?,
    banners: List<Banner>,
    activatedFocusKey: MutableState<String?>,
    onPlayBanner: (Banner) -> Unit,
    onOpenBannerInfo: (Banner) -> Unit,
    onOpenMovies: () -> Unit,
    heroPlayRequester: FocusRequester,
    heroInfoRequester: FocusRequester,
    topNavRequester: FocusRequester?,
    continueWatching: List<WatchProgressEntity>,
    firstFeatured: FocusRequester?,
    focusQueue: DpadFocusQueue,
    visibleRows: List<Int>,
    continueKeys: List<String>,
    lastFocusedContinueKey: MutableState<String?>,
    continueListState: LazyListState,
    continueRequesters: Map<String, FocusRequester>,
    featuredListState: LazyListState,
    recentMovieState: LazyListState,
    recentMovieRequesters: List<FocusRequester>,
    recentSeriesState: LazyListState,
    recentSeriesRequesters: List<FocusRequester>,
    recentMovies: List<CatalogItemEntity>,
    recentSeries: List<CatalogItemEntity>,
    recentSeriesFirst: FocusRequester,
    coverMap: Map<String, String>,
    onOpenCatalogItem: (CatalogItemEntity) -> Unit,
    recentMovieFirst: FocusRequester,
    onOpenSeriesCategory: (String) -> Unit,
    bannerIndex: MutableIntState,
    heroFocused: MutableState<Boolean>,
    rowBounds: SnapshotStateMap<Int, Pair<Int, Int>>,
    continuePosterMap: State<Map<String, String>>,
    catalog: CatalogRepository,
    onResume: (WatchProgressEntity) -> Unit,
    featured: List<CatalogItemEntity>,
    homeFeatured: HomeFeatured,
    featuredRequesters: List<FocusRequester>
) {
    // Records the full box height in pixels for revealSection. The value changes only when the box
    // is laid out again at a new size.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { viewportHeight.value = it.size.height }
    ) {
    // Scales against a 960 by 486 reference. A 1280 by 720 dp box gives min(1.333, 1.481) = 1.333.
    // A 400 dp-wide box gives 0.417, which is raised to the 0.6 floor.
    val uiScale = min(maxWidth.value / 960f, maxHeight.value / 486f).coerceIn(0.6f, 2.4f)
    // The ambient spec is captured before it is overridden, so the rows inside can be given it
    // back.
    val baseBringIntoViewSpec = LocalBringIntoViewSpec.current
    // The zero-distance spec wraps the Column, so the verticalScroll modifier built inside it
    // reads that spec rather than the ambient one.
    CompositionLocalProvider(
        LocalHomeUiScale provides uiScale,
        LocalBringIntoViewSpec provides HomeVerticalBringIntoViewSpec
    ) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(homeScroll),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
            // These sizes come from hd and so follow uiScale. The hero height instead comes from
            // the measured maxHeight.
            val contentGap = hd(10f)
            val contentPadding = hd(12f)
            val scaledViewportHeight = this@BoxWithConstraints.maxHeight
            val contentViewportHeight = scaledViewportHeight - contentPadding
            // With maxHeight 540dp at scale 1, the usable height is 540 - 12 = 528dp, and the hero
            // gets 0.49 × 528 ≈ 258.7dp.
            val heroHeight = contentViewportHeight * 0.49f
            val continueHeight = hd(168f)
            val featuredHeight = hd(119f)
            val continueInfoHeight = hd(82f)
            // At scale 1 the image area is 168 - 82 = 86dp, and it never drops below hd(42f).
            val continueImageHeight = (continueHeight - continueInfoHeight).coerceAtLeast(hd(42f))
            val featuredInfoHeight = hd(39f)
            val featuredImageHeight = (featuredHeight - featuredInfoHeight).coerceAtLeast(hd(42f))
            // At scale 1 the image height is 119 - 39 = 80dp, giving a 16:9 width of about
            // 142.2dp. Both the featured and the recent cards use this width.
            val featuredWidth = featuredImageHeight * (16f / 9f)

            // The rows get the ambient spec back, so their LazyRows still scroll sideways to bring
            // a focused card into view.
            CompositionLocalProvider(LocalBringIntoViewSpec provides baseBringIntoViewSpec) {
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
                    recentMovieRequesters = recentMovieRequesters,
                    recentSeriesState = recentSeriesState,
                    recentSeriesRequesters = recentSeriesRequesters,
                    heroHeight = heroHeight,
                    gap = contentGap,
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
                    resumeImageHeight = continueImageHeight,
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

/**
 * The body of Home: hero banner, "Continuar assistindo", "Em destaque",
 * "Filmes recentes" and "Séries" rows.
 */
@Composable
private fun homeRowsContent(
    banners: List<Banner>,
    hero: Banner?,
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
    topNavRequester: FocusRequester?,
    continueWatching: List<WatchProgressEntity>,
    continueRequesters: Map<String, FocusRequester>,
    firstFeatured: FocusRequester?,
    homeFeatured: HomeFeatured,
    featuredRequesters: List<FocusRequester>,
    recentMovies: List<CatalogItemEntity>,
    recentMovieRequesters: List<FocusRequester>,
    recentMovieFirst: FocusRequester?,
    recentSeries: List<CatalogItemEntity>,
    recentSeriesRequesters: List<FocusRequester>,
    recentSeriesFirst: FocusRequester?,
    coverMap: Map<String, String>,
    continuePosterMap: State<Map<String, String>>,
    continueKeys: List<String>,
    lastFocusedContinueKey: MutableState<String?>,
    rowBounds: SnapshotStateMap<Int, Pair<Int, Int>>,
    viewportHeight: MutableIntState,
    homeScroll: ScrollState,
    continueListState: LazyListState,
    featuredListState: LazyListState,
    recentMovieState: LazyListState,
    recentSeriesState: LazyListState,
    onOpenSeriesCategory: (String) -> Unit,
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
    // Each activation records the key HomeScreen restores focus to ("hero:play", "hero:info",
    // the item key, "recent:movie:<key>", "recent:series:<key>") before calling out.
    val onHeroPlay = {
        activatedFocusKey.value = "hero:play"
        if (hero != null) onPlayBanner(hero)
    }
    // With no hero banner, Info opens the movies screen instead.
    val onHeroInfo = {
        activatedFocusKey.value = "hero:info"
        if (hero != null) onOpenBannerInfo(hero) else onOpenMovies()
    }
    // Down from the hero buttons prefers the first continue card, then the first featured card. It
    // is null when both rows are empty.
    val heroNextFocus = continueWatching.firstOrNull()?.contentKey?.let { continueRequesters[it] }
        ?: firstFeatured

    // Writes the shared flag that pauses rotation and scrolls to the top.
    val onHeroFocused = { hasFocus: Boolean ->
        heroFocused.value = hasFocus
    }
    // Resets the remembered continue card to the first entry, so moving down from the hero enters
    // that row at its start. It always returns true, so the && that follows always runs.
    val focusContent = {
        if (continueWatching.isNotEmpty()) {
            lastFocusedContinueKey.value = continueWatching.firstOrNull()?.contentKey
        }
        true
    }

    // The counter dots use the live banner index and count. Left, right and up wiring is set
    // inside HeroShowcase.
    HeroShowcase(
        hero = hero,
        index = bannerIndex.intValue,
        count = banners.size,
        onPlay = onHeroPlay,
        onMoreInfo = onHeroInfo,
        playRequester = heroPlayRequester,
        infoRequester = heroInfoRequester,
        topNavRequester = topNavRequester,
        focusDownRequester = heroNextFocus,
        focusRightRequester = heroInfoRequester,
        onFocusChanged = onHeroFocused,
        onDpadDown = {
            focusContent() && navigateRow(
                focusQueue, visibleRows, heroPlayRequester, continueKeys, continueListState, continueRequesters,
                featuredListState, firstFeatured, recentMovieState, recentMovieRequesters, recentSeriesState,
                recentSeriesRequesters, rowBounds, homeScroll, viewportHeight, lastFocusedContinueKey, 0, 1,
            )
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(heroHeight)
            .then(sectionBounds(rowBounds, ROW_HERO)),
    )
    Spacer(Modifier.height(gap))

    // Continue Watching
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = hd(22f))
            .height(continueHeight)
            .then(sectionBounds(rowBounds, ROW_CONTINUE)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header text size is scaled with hi, so 18 becomes 24 at scale 1.333.
        UltraText(
            text = "Continuar assistindo",
            fontSize = hi(18),
            bold = true,
        )
        Spacer(Modifier.height(hd(6f)))
        // An empty list shows a placeholder in the remaining height. visibleSections leaves index
        // 1 out in this case.
        if (continueWatching.isEmpty()) {
            EmptyContinueRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            )
        } else {
            // The row state is hoisted, so navigateRow and the restore effect can position it.
            // overscrollEffect is null, so there is no overscroll visual at the row ends.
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
                    recentMovieRequesters, recentSeriesState, recentSeriesRequesters, activatedFocusKey,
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
        // This column is composed even when there is no featured content. visibleSections leaves
        // index 2 out then.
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
                continueRequesters, featuredListState, firstFeatured, recentMovieState, recentMovieRequesters,
                recentSeriesState, recentSeriesRequesters, activatedFocusKey, onOpenCatalogItem, rowBounds,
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
    // Focuses the first series card when one exists. The return value reports whether the press
    // was handled.
    val onMoviesDown = {
        recentSeriesRequesters.firstOrNull()?.requestFocus()
        recentSeriesRequesters.isNotEmpty()
    }
    // The "recent:movie:" prefix separates these keys from featured and continue keys in the
    // restore effect.
    val onMovieClick = { item: CatalogItemEntity ->
        activatedFocusKey.value = "recent:movie:${item.key}"
        onOpenCatalogItem(item)
    }
    // In order, the arguments are title, items, requesters, list state, up target, down target,
    // covers, width, height, bounds modifier and handlers. Down targets the series row only when
    // it has cards.
    RecentHomeRow(
        "Filmes recentes",
        recentMovies,
        recentMovieRequesters,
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
        (recentMovieRequesters.firstOrNull() ?: firstFeatured ?: heroPlayRequester).requestFocus()
        true
    }
    // Series is the last section, so down reports the press as not handled.
    val onSeriesDown = { false }
    // Opens the series category of the card, not the card itself, using its categoryId.
    val onSeriesClick = { item: CatalogItemEntity ->
        activatedFocusKey.value = "recent:series:${item.key}"
        onOpenSeriesCategory(item.categoryId)
    }
    // Up goes to the first recent movie when that row has cards, otherwise to featured or the
    // hero. There is no down target.
    RecentHomeRow(
        "Séries",
        recentSeries,
        recentSeriesRequesters,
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
    // Trailing space after the last row at the bottom of the scrolling column.
    Spacer(Modifier.height(hd(16f)))
}

/**
 * The "Continuar assistindo" cards. Left and right follow the row's keys, up and down move to the
 * neighbouring sections through navigateRow, and a click records the content key HomeScreen
 * restores focus to.
 */
private fun LazyListScope.continueRowItems(
    continueWatching: List<WatchProgressEntity>,
    coverMap: Map<String, String>,
    catalog: CatalogRepository,
    resumeImageHeight: Dp,
    continueRequesters: Map<String, FocusRequester>,
    heroPlayRequester: FocusRequester,
    firstFeatured: FocusRequester?,
    focusQueue: DpadFocusQueue,
    visibleRows: List<Int>,
    homeScroll: ScrollState,
    continueKeys: List<String>,
    lastFocusedContinueKey: MutableState<String?>,
    continueListState: LazyListState,
    featuredListState: LazyListState,
    recentMovieState: LazyListState,
    recentMovieRequesters: List<FocusRequester>,
    recentSeriesState: LazyListState,
    recentSeriesRequesters: List<FocusRequester>,
    activatedFocusKey: MutableState<String?>,
    onResume: (WatchProgressEntity) -> Unit,
    continuePosterMap: State<Map<String, String>>,
    rowBounds: SnapshotStateMap<Int, Pair<Int, Int>>,
    viewportHeight: MutableIntState,
) {
    // Items are keyed by contentKey, so each card's remembered retry counters move with it when
    // the list reorders.
    itemsIndexed(items = continueWatching, key = { _, row -> row.contentKey }) { index, row ->
        val move = { delta: Int ->
            navigateRow(
                focusQueue, visibleRows, heroPlayRequester, continueKeys, continueListState, continueRequesters,
                featuredListState, firstFeatured, recentMovieState, recentMovieRequesters, recentSeriesState,
                recentSeriesRequesters, rowBounds, homeScroll, viewportHeight, lastFocusedContinueKey, 1, delta,
            )
        }
        // The poster falls back in order: the resolved poster map, then coverMap, then the saved
        // poster. While the lookup is still pending its map is empty, so the later sources are
        // used.
        ContinueWatchingCard(
            row = row,
            posterUrl = continuePosterMap.value[row.contentKey] ?: coverMap[row.contentKey] ?: row.poster,
            horizontalCover = false,
            catalog = catalog,
            cardHeight = resumeImageHeight,
            requester = continueRequesters[row.contentKey],
            focusLeft = continueKeys.getOrNull(index - 1)?.let { continueRequesters[it] } ?: FocusRequester.Cancel,
            focusRight = continueKeys.getOrNull(index + 1)?.let { continueRequesters[it] } ?: FocusRequester.Cancel,
            onDpadUp = { move(-1) },
            onDpadDown = { move(1) },
            onFocused = { lastFocusedContinueKey.value = row.contentKey },
            onClick = {
                activatedFocusKey.value = row.contentKey
                onResume(row)
            },
        )
    }
}

/**
 * The "Em destaque" cards, with four placeholders while configured items are still resolving.
 */
private fun LazyListScope.featuredRowItems(
    featured: List<CatalogItemEntity>,
    homeFeatured: HomeFeatured,
    featuredWidth: Dp,
    featuredRequesters: List<FocusRequester>,
    heroInfoRequester: FocusRequester,
    recentMovies: List<CatalogItemEntity>,
    recentMovieFirst: FocusRequester?,
    recentSeries: List<CatalogItemEntity>,
    recentSeriesFirst: FocusRequester?,
    focusQueue: DpadFocusQueue,
    visibleRows: List<Int>,
    homeScroll: ScrollState,
    heroPlayRequester: FocusRequester,
    continueKeys: List<String>,
    lastFocusedContinueKey: MutableState<String?>,
    continueListState: LazyListState,
    continueRequesters: Map<String, FocusRequester>,
    featuredListState: LazyListState,
    firstFeatured: FocusRequester?,
    recentMovieState: LazyListState,
    recentMovieRequesters: List<FocusRequester>,
    recentSeriesState: LazyListState,
    recentSeriesRequesters: List<FocusRequester>,
    activatedFocusKey: MutableState<String?>,
    onOpenCatalogItem: (CatalogItemEntity) -> Unit,
    rowBounds: SnapshotStateMap<Int, Pair<Int, Int>>,
    viewportHeight: MutableIntState,
) {
    // Placeholders appear only while nothing has resolved and something is configured. A
    // configuration with no movies and no series leaves the row blank.
    if (featured.isEmpty() && (homeFeatured.movies.isNotEmpty() || homeFeatured.series.isNotEmpty())) {
        // Four fixed boxes with the same width and 16:9 shape as real cards, so the row keeps its
        // look while it loads.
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
    // Items are keyed by item key. D-pad up and down go through navigateRow from section 2, and a
    // click stores the bare key for the restore effect.
    itemsIndexed(items = featured, key = { _, item -> item.key }) { index, item ->
        val move = { delta: Int ->
            navigateRow(
                focusQueue, visibleRows, heroPlayRequester, continueKeys, continueListState, continueRequesters,
                featuredListState, firstFeatured, recentMovieState, recentMovieRequesters, recentSeriesState,
                recentSeriesRequesters, rowBounds, homeScroll, viewportHeight, lastFocusedContinueKey, 2, delta,
            )
        }
        // Neighbour requesters are looked up by index. At either end getOrNull yields null and
        // FocusRequester.Cancel is used, which stops focus from leaving the row sideways.
        HomeFeaturedPosterCard(
            item = item,
            cardWidth = featuredWidth,
            requester = featuredRequesters.getOrNull(index),
            focusLeft = featuredRequesters.getOrNull(index - 1) ?: FocusRequester.Cancel,
            focusRight = featuredRequesters.getOrNull(index + 1) ?: FocusRequester.Cancel,
            onDpadUp = { move(-1) },
            onDpadDown = { move(1) },
            onClick = {
                activatedFocusKey.value = item.key
                onOpenCatalogItem(item)
            },
        )
    }
}

/** One card of a recent row: the featured card with the row's neighbours as left and right. */
@Composable
private fun RecentHomeRowItem(
    index: Int,
    item: CatalogItemEntity,
    covers: Map<String, String>,
    cardWidth: Dp,
    requesters: List<FocusRequester>,
    focusUp: FocusRequester?,
    focusDown: FocusRequester?,
    onClick: (CatalogItemEntity) -> Unit,
    onDpadUp: () -> Boolean,
    onDpadDown: () -> Boolean,
) {
    // A non-blank cover in covers replaces the backdrop. For example, covers mapping "k" to
    // "b.jpg" turns an item with a blank backdrop into one showing "b.jpg" cropped. Blank covers
    // leave the item as it is.
    HomeFeaturedPosterCard(
        item = covers[item.key]?.takeIf { it.isNotBlank() }?.let { item.copy(backdrop = it) } ?: item,
        cardWidth = cardWidth,
        requester = requesters.getOrNull(index),
        focusLeft = requesters.getOrNull(index - 1) ?: FocusRequester.Cancel,
        focusRight = requesters.getOrNull(index + 1) ?: FocusRequester.Cancel,
        focusUp = focusUp,
        focusDown = focusDown,
        onDpadUp = onDpadUp,
        onDpadDown = onDpadDown,
        onClick = { onClick(item) },
    )
}

// Recent-titles row: a titled, horizontally scrolling list of catalog items.
// Renders nothing when there are no items.
@Composable
private fun RecentHomeRow(
    title: String,
    items: List<CatalogItemEntity>,
    requesters: List<FocusRequester>,
    listState: LazyListState,
    focusUp: FocusRequester?,
    focusDown: FocusRequester?,
    covers: Map<String, String>,
    cardWidth: Dp,
    rowHeight: Dp,
    modifier: Modifier,
    onDpadUp: () -> Boolean,
    onDpadDown: () -> Boolean,
    onClick: (CatalogItemEntity) -> Unit,
) {
    // An empty row composes nothing at all, not even its title.
    if (items.isEmpty()) return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = hd(22f))
            .height(rowHeight)
            .then(modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        UltraText(
            text = title,
            size = hi(18),
            bold = true,
        )
        Spacer(Modifier.height(hd(6f)))
        // Unlike the continue and featured rows, this LazyRow has no horizontal content padding
        // and keeps the default overscroll.
        LazyRow(
            state = listState,
            contentPadding = PaddingValues(vertical = hd(4f)),
            horizontalArrangement = Arrangement.spacedBy(hd(12f)),
        ) {
            // Every card shares the row's up and down targets and handlers. Only the left and
            // right neighbours depend on the index.
            itemsIndexed(
                items = items,
                key = { _, item -> item.key },
            ) { index, item ->
                RecentHomeRowItem(
                    index = index,
                    item = item,
                    covers = covers,
                    cardWidth = cardWidth,
                    requesters = requesters,
                    focusUp = focusUp,
                    focusDown = focusDown,
                    onClick = onClick,
                    onDpadUp = onDpadUp,
                    onDpadDown = onDpadDown,
                )
            }
        }
    }
}

/**
 * Draws the banner artwork, gradient, logo, type pill, Play and Info buttons, and counter dots.
 * Focus for both buttons is wired from the requesters passed in.
 */
@Composable
private fun HeroShowcase(
    hero: Banner?,
    index: Int,
    count: Int,
    onPlay: () -> Unit,
    onMoreInfo: () -> Unit,
    playRequester: FocusRequester,
    infoRequester: FocusRequester,
    topNavRequester: FocusRequester? = null,
    focusDownRequester: FocusRequester? = null,
    focusRightRequester: FocusRequester? = null,
    onFocusChanged: (Boolean) -> Unit,
    onDpadDown: () -> Boolean,
    modifier: Modifier = Modifier,
) {
    // hasFocus is true while either button inside holds focus, so moving from Play to Info keeps
    // the hero focused.
    Box(
        modifier
            .onFocusChanged { onFocusChanged(it.hasFocus) }
            .background(Color.Black)
    ) {
        key(Unit) {
            Box(Modifier.fillMaxSize()) {
                // With no hero an empty URL is passed. A null model skips the image and leaves the
                // black background.
                val imageModel = rememberPortalAssetModel(hero?.imageUrl.orEmpty())
                if (imageModel != null) {
                    AsyncImage(
                        model = imageModel,
                        contentDescription = hero?.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
                // The three stops keep the top two thirds clear and darken toward the bottom,
                // where the buttons sit.
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Transparent, Color(0xDD000000)),
                        )
                    )
                )

                // The logo is fitted into a 180 by 120 box on the left, raised slightly above
                // centre by the bottom padding.
                val logoModel = rememberPortalAssetModel(hero?.logoUrl.orEmpty())
                if (logoModel != null) {
                    AsyncImage(
                        model = logoModel,
                        contentDescription = hero?.title,
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .padding(start = hd(32f), bottom = hd(20f))
                            .width(hd(180f))
                            .height(hd(120f)),
                        contentScale = ContentScale.Fit,
                    )
                }

                // Only "movie" and "series" get a pill. "live" and any other returned type show
                // nothing.
                when (val catalogType = hero?.let { bannerCatalogType(it) }) {
                    "movie", "series" -> Box(
                        Modifier
                            .align(Alignment.TopStart)
                            .padding(start = hd(22f), top = hd(12f))
                    ) {
                        PillLabel(if (catalogType == "series") "SÉRIE" else "FILME", Color(0xCCAA0924))
                    }
                    else -> Unit
                }

                Column(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = hd(22f), bottom = hd(14f)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // Play's arguments, in order: requester, left cancelled, right to Info, up
                        // to the top navigation, down to the first content card, and the down
                        // handler.
                        ActionButton(
                            "Assistir agora",
                            true,
                            onPlay,
                            playRequester,
                            FocusRequester.Cancel,
                            infoRequester,
                            topNavRequester,
                            focusDownRequester,
                            onDpadDown,
                            Modifier.width(hd(138f)),
                        )
                        Spacer(Modifier.width(hd(8f)))
                        // Info's arguments: its own requester, left to Play, right to
                        // focusRightRequester, and the same up target, down target and down
                        // handler as Play.
                        ActionButton(
                            "Mais informações",
                            false,
                            onMoreInfo,
                            infoRequester,
                            playRequester,
                            focusRightRequester,
                            topNavRequester,
                            focusDownRequester,
                            onDpadDown,
                            Modifier.width(hd(148f)),
                        )
                    }
                }

                // A single banner shows no dots.
                if (count > 1) {
                    Row(
                        Modifier
                            .align(Alignment.BottomEnd)
                            .padding(end = hd(20f), bottom = hd(16f)),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // At most 8 dots are drawn. With 10 banners at index 9, no dot is
                        // highlighted.
                        repeat(count.coerceAtMost(8)) { i ->
                            Box(
                                Modifier
                                    .padding(horizontal = hd(3f))
                                    .width(if (i == index) hd(22f) else hd(9f))
                                    .height(hd(5f))
                                    .clip(RoundedCornerShape(hd(999f)))
                                    .background(
                                        if (i == index) UltraColors.Red else Color(0x88FFFFFF)
                                    )
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun HomeFeaturedPosterCard(
    item: CatalogItemEntity,
    cardWidth: Dp,
    requester: FocusRequester? = null,
    focusLeft: FocusRequester? = null,
    focusRight: FocusRequester? = null,
    focusUp: FocusRequester? = null,
    focusDown: FocusRequester? = null,
    onDpadUp: (() -> Boolean)? = null,
    onDpadDown: (() -> Boolean)? = null,
    onClick: () -> Unit
) {
    // The content lambda ignores the focused flag, so the card looks the same inside and only the
    // focus styling given here changes.
    TvFocusableBox(
        onClick,
        Modifier
            .width(cardWidth)
            .aspectRatio(16f / 9f),
        1.03f,
        hd(5f),
        Color.White,
        Color(0x552A2A32),
        Color.Transparent,
        requester = requester,
        focusLeft = focusLeft,
        focusRight = focusRight,
        focusUp = focusUp,
        focusDown = focusDown,
        onDpadUp = onDpadUp,
        onDpadDown = onDpadDown,
        initiallyFocused = false
    ) { _ ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF111923))
        ) {
            // The backdrop is preferred, with the poster as the fallback. Both layers below share
            // this model.
            val artwork = rememberPortalAssetModel(item.backdrop.ifBlank { item.poster })
            // Without a backdrop the poster is shown fitted over a blurred, darkened copy of itself.
            if (item.backdrop.isBlank()) {
                // The blurred, cropped copy fills the 16:9 card behind the fitted poster, so the
                // sides are never empty.
                AsyncImage(
                    model = artwork,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxSize()
                        .blur(hd(18f))
                )
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0x88000000))
                )
            }
            // Platform cards and poster fallbacks are fitted whole. Backdrops are cropped to fill
            // the card.
            AsyncImage(
                model = artwork,
                contentDescription = item.title,
                contentScale = if (item.type == "platform" || item.backdrop.isBlank()) ContentScale.Fit else ContentScale.Crop,
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x33111923))
            )

            // The title overlay appears only when there is no backdrop, that is, when a fitted
            // poster is shown.
            if (item.backdrop.isBlank()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Transparent,
                                    Color(0xDD080B12)
                                )
                            )
                        )
                )

                UltraText(
                    text = item.title,
                    fontSize = hi(12),
                    bold = true,
                    maxLines = 2,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(hd(9f))
                )
            }
        }
    }
}

@Composable
private fun ContinueWatchingCard(
    row: WatchProgressEntity,
    posterUrl: String,
    horizontalCover: Boolean,
    catalog: CatalogRepository,
    cardHeight: Dp,
    requester: FocusRequester? = null,
    focusLeft: FocusRequester? = null,
    focusRight: FocusRequester? = null,
    focusUp: FocusRequester? = null,
    focusDown: FocusRequester? = null,
    onDpadRight: (() -> Boolean)? = null,
    onDpadUp: (() -> Boolean)? = null,
    onDpadDown: (() -> Boolean)? = null,
    onFocused: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // Sem duração conhecida, mas com posição salva: progresso simbólico de 8%.
    val ratio =
        if (row.durationMs > 0L) {
            (row.positionMs.toFloat() / row.durationMs.toFloat()).coerceIn(0f, 1f)
        } else if (row.positionMs > 0L) {
            // For example, 30 minutes watched of 120 gives 0.25 in the branch above. When the
            // duration is unknown, this branch fixes the ratio at 0.08.
            0.08f
        } else {
            0f
        }
    // Barra sempre visível quando há progresso: piso de 6% no preenchimento.
    val progressDisplay = if (ratio > 0f) ratio.coerceIn(0.06f, 1f) else 0f
    // At an 86dp image height the card is about 152.9dp wide and 131dp tall, including 45dp for
    // the text. A ratio of 0.02 is shown at the 0.06 floor.
    val cardWidth = cardHeight * (16f / 9f)

    // onFocused is forwarded, so continueRowItems can remember this card as the row's last focused
    // card.
    TvFocusableBox(
        onClick = onClick,
        modifier = Modifier
            .width(cardWidth)
            .height(cardHeight + hd(45f)),
        focusScale = 1.035f,
        radius = hd(5f),
        focusBorderColor = Color.White,
        focusBackground = Color(0x552A2A32),
        background = Color.Transparent,
        focusRequester = requester,
        focusLeft = focusLeft,
        focusRight = focusRight,
        focusUp = focusUp,
        focusDown = focusDown,
        onDpadUp = onDpadUp,
        onDpadDown = onDpadDown,
        onDpadRight = onDpadRight,
        onFocused = onFocused,
    ) { focused ->
        continueWatchingCardContent(
            cardHeight = cardHeight,
            row = row,
            posterUrl = posterUrl,
            horizontalCover = horizontalCover,
            visibleFraction = progressDisplay,
            catalog = catalog,
            scope = this,
            focused = focused,
        )
    }
}

// Continue-watching card: poster (with a blurred backdrop for vertical covers), a resume frame
// that is reloaded while it keeps failing, the progress bar, the title and the episode label.
@Composable
private fun continueWatchingCardContent(
    row: WatchProgressEntity,
    posterUrl: String,
    horizontalCover: Boolean,
    cardHeight: Dp,
    visibleFraction: Float,
    catalog: CatalogRepository,
    scope: BoxScope,
    focused: Boolean,
) {
    // Runs in the card's BoxScope so the progress overlay can use matchParentSize and align.
    with(scope) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
                // The image area is clipped to rounded corners, so the blur, the frame and the
                // gradient all stay inside them.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(cardHeight)
                        .clip(RoundedCornerShape(hd(5f))),
                    contentAlignment = Alignment.TopStart,
                ) {
                    val context = LocalContext.current
                    // Both counters are remembered per contentKey and updatedAt, so they return to
                    // 0 whenever the row's progress changes.
                    var failedAttempts by remember(row.contentKey, row.updatedAt) { mutableIntStateOf(0) }
                    var retry by remember(row.contentKey, row.updatedAt) { mutableIntStateOf(0) }
                    // Copies each new failure count into retry, which changes the model key and
                    // the image key below.
                    LaunchedEffect(failedAttempts) {
                        // Each failure triggers a new load attempt of the resume frame.
                        if (failedAttempts > 0) {
                            retry = failedAttempts
                        }
                    }
                    // catalog.resumeFrameModel gets the retry count. Its result is rebuilt for
                    // each new attempt and may be null, in which case only the poster is shown.
                    val resumeFrameModel = remember(row.contentKey, row.updatedAt, retry) {
                        catalog.resumeFrameModel(context, row, retry)
                    }
                    val posterModel = rememberPortalAssetModel(posterUrl)
                    // Vertical covers sit fitted over a blurred, darkened copy of themselves.
                    // continueRowItems always passes false, so its cards take this path.
                    if (!horizontalCover) {
                        AsyncImage(
                            model = posterModel,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize().blur(hd(18f)),
                            contentScale = ContentScale.Crop,
                        )
                        Box(modifier = Modifier.fillMaxSize().background(Color(0x88000000)))
                    }
                    AsyncImage(
                        model = posterModel,
                        contentDescription = row.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = if (horizontalCover) ContentScale.Crop else ContentScale.Fit,
                    )
                    // The resume frame is dropped after more than two failed loads.
                    if (resumeFrameModel != null && failedAttempts <= 2) {
                        // key(retry) creates a fresh image per attempt. Trace: attempt 0 fails and
                        // sets failedAttempts to 1, retry becomes 1; that attempt fails and sets
                        // 2, retry becomes 2; that attempt fails and sets 3. The frame is then
                        // dropped, after three loads.
                        key(retry) {
                            AsyncImage(
                                model = resumeFrameModel,
                                contentDescription = "Retomar ${row.title}",
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                                onError = {
                                    failedAttempts = retry + 1
                                }
                            )
                        }
                    }
                    // The gradient darkens the bottom of the image so the progress bar stands out.
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .background(
                                Brush.verticalGradient(
                                    listOf(
                                        Color.Transparent,
                                        Color(0x12000000),
                                        Color(0x55000000),
                                    )
                                )
                            )
                    )
                    // Nothing is drawn when there is no progress. Otherwise visibleFraction is
                    // already at least 0.06.
                    if (visibleFraction > 0f) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(horizontal = hd(9f), vertical = hd(9f))
                                .fillMaxWidth()
                                .height(hd(7f))
                                .clip(RoundedCornerShape(hd(999f)))
                                .background(Color(0xD91A1D24)),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // The red fill takes the given share of the track's width. A fraction
                            // of 0.25 fills a quarter of it.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(visibleFraction)
                                    .fillMaxHeight()
                                    .background(UltraColors.red)
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(hd(3f)))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(hd(29f))
                        .padding(horizontal = hd(6f)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The series title is preferred over the item title. When focused, the text is
                    // one line scrolling as a marquee; when not focused, it wraps to two lines.
                    UltraText(
                        text = row.seriesTitle.ifBlank { row.title },
                        modifier = if (focused) {
                            Modifier
                                .fillMaxWidth()
                                .basicMarquee(iterations = Int.MAX_VALUE, initialDelayMillis = 1000, velocity = hd(22f))
                        } else {
                            Modifier.fillMaxWidth()
                        },
                        fontSize = hi(11),
                        maxLines = if (focused) 1 else 2,
                        fontWeight = true,
                    )
                }
                // Only episodes get the season and episode line, for example "T2 · E5".
                if (row.contentType == "episode") {
                    UltraText(
                        text = "T${row.seasonNumber} · E${row.episodeNumber}",
                        modifier = Modifier.padding(horizontal = hd(6f)),
                        fontSize = hi(9),
                        color = Color(0xDDFFFFFF),
                        maxLines = 1,
                    )
                }
            }
    }
}

/**
 * These helpers only read or write the integer held by the given state.
 */
private fun failedAttemptsOf(state: MutableIntState): Int {
	return state.intValue
}

private fun setFailedAttempts(state: MutableIntState, value: Int) {
	state.intValue = value
}

private fun retryCountOf(state: MutableIntState): Int {
	return state.intValue
}

private fun setRetryCount(state: MutableIntState, value: Int) {
	state.intValue = value
}

// Image error callback: records the failure as the current retry count plus one.
internal fun onImageLoadError(
	retryCount: MutableIntState,
	failedAttempts: MutableIntState,
	error: AsyncImagePainter.State.Error
) {
	// Applies the same rule as the inline onError: the failure count becomes the current retry
	// count plus one. The error itself is not read.
	setFailedAttempts(failedAttempts, retryCountOf(retryCount) + 1)
}

@Composable
private fun PillLabel(text: String, background: Color) {
	// A small rounded, coloured label. HeroShowcase uses it for the FILME or SÉRIE tag.
	Box(
		modifier = Modifier
			.clip(RoundedCornerShape(hd(3f)))
			.background(background)
			.padding(horizontal = hd(12f), vertical = hd(6f))
	) {
		UltraText(text, size = hi(12), bold = true)
	}
}

@Composable
private fun ActionButton(
	text: String,
	primary: Boolean,
	onClick: () -> Unit,
	requester: FocusRequester? = null,
	focusLeft: FocusRequester? = null,
	focusRight: FocusRequester? = null,
	focusUp: FocusRequester? = null,
	focusDown: FocusRequester? = null,
	onDpadDown: (() -> Boolean)? = null,
	modifier: Modifier = Modifier
) {
	// The primary button has a transparent container and a red border; the other has a translucent
	// white container. Both grow by 2% when focused.
	TvFocusableBox(
		onClick = onClick,
		modifier = modifier.height(hd(34f)),
		focusedScale = 1.02f,
		cornerRadius = hd(5f),
		focusedContentColor = Color.White,
		focusedContainerColor = if (primary) Color.Transparent else Color(0x36FFFFFF),
		focusedBorder = if (primary) UltraColors.red else Color(0xB1142230),
		focusRequester = requester,
		focusLeft = focusLeft,
		focusRight = focusRight,
		focusUp = focusUp,
		focusDown = focusDown,
		onDpadDown = onDpadDown,
	) {
		Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
			// The Info label is one size smaller, so its longer text fits on one line in its 148dp
			// width.
			UltraText(
				text = text,
				size = hi(if (text == "Mais informações") 11 else 12),
				bold = true,
				maxLines = 1
			)
		}
	}
}

@Composable
private fun EmptyContinueRow(modifier: Modifier = Modifier) {
    // The rounded, bordered panel fills the continue row's weighted height when there is nothing
    // to resume.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(hd(18f)))
            .background(Color(0x580A121D))
            .border(hd(1f), Color(0x24FFFFFF), RoundedCornerShape(hd(18f))),
        contentAlignment = Alignment.CenterStart,
    ) {
        UltraText(
            "Os filmes e episódios que você pausar aparecerão aqui.",
            Modifier.padding(horizontal = hd(16f)),
            size = hi(13),
            color = UltraColors.muted,
        )
    }
}

@Composable
private fun EmptySideSection(text: String) {
    // Left-aligned muted text of up to three lines, filling the space it is given.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
        UltraText(
            text,
            size = hi(12),
            color = UltraColors.muted,
            maxLines = 3,
        )
    }
}

/**
 * These extensions only return the state's current value.
 */
private fun State<List<CatalogItemEntity>>.rawRecentMoviesValue(): List<CatalogItemEntity> = value

private fun State<List<WatchProgressEntity>>.rawContinueValue(): List<WatchProgressEntity> = value

private fun State<List<CategoryEntity>>.movieCategoriesValue(): List<CategoryEntity> = value

private fun State<List<CategoryEntity>>.seriesCategoriesValue(): List<CategoryEntity> = value

/**
 * Joins contentKey and updatedAt, for example "a:100". It is used to build the continue identity,
 * so a new updatedAt counts as a change.
 */
internal fun WatchProgressEntity.continueSortKey(): String = "$contentKey:$updatedAt"

internal fun State<Map<String, String>>.continuePosterMapValue(): Map<String, String> = value

private fun MutableState<Boolean>.heroFocusedValue(): Boolean = value

private fun MutableState<Boolean>.setHeroFocused(value: Boolean) {
    this.value = value
}

/**
 * Starts at null, meaning nothing has been activated; the restore effect returns early on null.
 */
internal fun createEmptyState(): MutableState<String?> = mutableStateOf(null)

private fun MutableState<String?>.activatedFocusKeyValue(): String? = value

internal fun MutableState<String?>.setActivatedFocusKey(value: String?) {
    this.value = value
}

/**
 * Starts at 0, so with the default restoreFocusSignal of 0 no restore runs until the caller passes
 * a larger value.
 */
internal fun createConsumedRestoreSignalState(): MutableIntState = mutableIntStateOf(0)

private fun MutableIntState.consumedRestoreSignalValue(): Int = intValue

private fun MutableIntState.setConsumedRestoreSignal(value: Int) {
    intValue = value
}

private fun MutableIntState.bannerIndexValue(): Int = intValue

private fun MutableIntState.setBannerIndex(value: Int) {
    intValue = value
}

/**
 * Joins id, imageUrl and contentId, for example "7:a.jpg:42". Swapping a banner's image alone
 * changes the identity too.
 */
internal fun Banner.bannerKey(): String = "$id:$imageUrl:$contentId"

internal fun MutableState<String?>.lastFocusedContinueKeyValue(): String? = value

internal fun MutableState<String?>.setLastFocusedContinueKey(value: String?) {
    this.value = value
}

/**
 * Joins contentId and backdrop, for example "42:b.jpg", so changing the configured backdrop
 * re-resolves the featured list.
 */
internal fun HomeFeaturedItem.featuredKey(): String = "$contentId:$backdrop"

private fun State<List<CatalogItemEntity>>.featuredMoviesValue(): List<CatalogItemEntity> = value

private fun State<List<CatalogItemEntity>>.featuredSeriesValue(): List<CatalogItemEntity> = value

/** Índice FIXO da hero row. */
private const val ROW_HERO = 0

/** Índice FIXO da continue row. */
private const val ROW_CONTINUE = 1

/**
 * Reads and writes the viewport height in pixels, as written by homeContent.
 */
private fun MutableIntState.viewportHeightValue(): Int = intValue

private fun MutableIntState.setViewportHeight(value: Int) {
    intValue = value
}

/** Rola a home até a seção [row], aguardando um frame antes e depois do scroll. */
private suspend fun revealSection(
    rowBounds: SnapshotStateMap<Int, Pair<Int, Int>>,
    homeScroll: ScrollState,
    viewportHeight: MutableIntState,
    row: Int,
) {
    // Waiting one frame first gives pending layout a chance to record fresh section bounds before
    // they are read.
    withFrameNanos { }
    // A section with no recorded bounds is treated as top 0, height 0.
    val (top, height) = rowBounds[row] ?: (0 to 0)
    // HomeNavigationPolicy.scrollTarget receives the section index, its bounds, the current scroll
    // and the viewport height in pixels, and returns the position to scroll to.
    val target = HomeNavigationPolicy.scrollTarget(
        row,
        top,
        height,
        homeScroll.value,
        viewportHeight.viewportHeightValue(),
    )
    // scrollTo jumps without animation. The frame after it lets the new position lay out before
    // the caller requests focus.
    homeScroll.scrollTo(target)
    withFrameNanos { }
}

/**
 * Roteia o D-pad entre as rows fixas da home, revelando a seção de destino antes de focar.
 * Sempre consome o evento (return true).
 */
internal fun navigateRow(
    focusQueue: DpadFocusQueue,
    visibleRows: List<Int>,
    heroPlayRequester: FocusRequester,
    continueKeys: List<String>,
    continueListState: LazyListState,
    continueRequesters: Map<String, FocusRequester>,
    featuredListState: LazyListState,
    firstFeatured: FocusRequester?,
    recentMovieState: LazyListState,
    recentMovieRequesters: List<FocusRequester>,
    recentSeriesState: LazyListState,
    recentSeriesRequesters: List<FocusRequester>,
    rowBounds: SnapshotStateMap<Int, Pair<Int, Int>>,
    homeScroll: ScrollState,
    viewportHeight: MutableIntState,
    lastFocusedContinueKey: MutableState<String?>,
    from: Int,
    delta: Int,
): Boolean {
    // The queue resolves the current section from `from`, and HomeNavigationPolicy.nextRow picks
    // the target among visibleRows. A null result means there is no move, yet the press still
    // counts as handled.
    val target = HomeNavigationPolicy.nextRow(focusQueue.currentIndex(from), visibleRows, delta) ?: return true
    // The block receives the chosen section, always scrolls it into view first, and only then
    // focuses an item in it.
    focusQueue.moveTo(target) { row ->
        revealSection(
            rowBounds = rowBounds,
            homeScroll = homeScroll,
            viewportHeight = viewportHeight,
            row = row,
        )
        when (row) {
            // The hero always takes focus on its Play button.
            ROW_HERO -> heroPlayRequester.requestFocus()
            ROW_CONTINUE -> {
                // Returns to the last focused continue card. With keys [a, b, c] and last "b", the
                // index is 1; a null or removed key gives -1, which becomes 0.
                val index = continueKeys.indexOf(lastFocusedContinueKey.lastFocusedContinueKeyValue())
                    .coerceAtLeast(0)
                DpadNavigation.focusListItem(
                    continueListState,
                    index,
                    continueRequesters[continueKeys.getOrNull(index)],
                )
            }
            // Featured and the recent rows always enter at their first card.
            2 -> DpadNavigation.focusListItem(featuredListState, 0, firstFeatured)
            3 -> DpadNavigation.focusListItem(recentMovieState, 0, recentMovieRequesters.firstOrNull())
            4 -> DpadNavigation.focusListItem(recentSeriesState, 0, recentSeriesRequesters.firstOrNull())
        }
    }
    return true
}

/**
 * Captura o Y e a altura de cada seção em [rowBounds] para que `revealSection` possa rolar
 * até qualquer seção.
 */
internal fun sectionBounds(
    rowBounds: SnapshotStateMap<Int, Pair<Int, Int>>,
    row: Int,
): Modifier = Modifier.onGloballyPositioned { coords ->
    rowBounds[row] = coords.positionInParent().y.roundToInt() to coords.size.height
}

/**
 * Resolve os destaques de Início configurados: [HomeFeaturedItem.contentId] é buscado no
 * catálogo. Se o conteúdo existe, devolve o item do catálogo (pôster, categoria e container
 * configurados são fallback quando o catálogo vem em branco; o backdrop configurado tem
 * prioridade). Se não existe ou a busca falha, usa só os metadados configurados. Itens sem
 * `contentId` são ignorados.
 */
private suspend fun resolveHomeFeatured(
    configured: List<HomeFeaturedItem>,
    type: String,
    catalog: CatalogRepository,
): List<CatalogItemEntity> = buildList {
    // Order is kept: each configured item yields at most one result, in the configured order.
    for (item in configured) {
        val id = item.contentId
        // Blank ids are skipped, so the result can be shorter than the configuration.
        if (id.isBlank()) continue
        // Any exception from findById becomes null, so a lookup failure and a missing item both
        // take the synthetic path.
        val real = runCatching { catalog.findById(type, id) }.getOrNull()
        add(
            if (real != null) {
                // The catalog item wins except where noted. A blank catalog poster with configured
                // "p.jpg" gives "p.jpg", while a configured backdrop "b.jpg" beats the catalog's
                // "c.jpg".
                real.copy(
                    poster = real.poster.ifBlank { item.poster },
                    backdrop = item.backdrop.ifBlank { real.backdrop },
                    categoryId = real.categoryId.ifBlank { item.categoryId },
                    containerExt = real.containerExt.ifBlank { item.containerExtension },
                )
            } else {
                // The synthetic key follows "$type:$id", e.g. type "movie" and id "42" give
                // "movie:42".
                CatalogItemEntity(
                    key = "$type:$id",
                    id = id,
                    type = type,
                    categoryId = item.categoryId,
                    title = item.title,
                    poster = item.poster,
                    backdrop = item.backdrop,
                    containerExt = item.containerExtension,
                )
            }
        )
    }
}

/** Infere o tipo de catálogo (live/series/movie) a partir do `contentType` e da `contentSection` do banner. */
private fun bannerCatalogType(banner: Banner): String {
    // Both inputs are trimmed and lowercased, so "Series " and "series" match alike.
    val contentType = banner.contentType.trim().lowercase()
    val section = banner.contentSection.trim().lowercase()
    return when {
        // The order of checks matters: a section "TV Series" contains "tv" and is classed "live"
        // before the series test runs. An unmatched type such as "documentary" is returned as it
        // is.
        contentType == "live" || contentType == "channel" || "live" in section || "tv" in section -> "live"
        contentType == "series" || contentType == "serie" || "series" in section || "série" in section -> "series"
        contentType == "movie" || contentType == "vod" || contentType == "film" || "movie" in section || "film" in section -> "movie"
        else -> contentType
    }
}
