/*
 * Shows a movie grid and, once a title is picked, a detail overlay on top of it, with the choice
 * saved per route in ScreenStateStore so it can be reopened later. Picking a grid item writes
 * category, focus and item into screenState and sets selectedItem. A keyed effect then loads
 * progress, favorite flag and details together, then related titles. Back or close clears the
 * saved selection and sets restoreFocusKey so the grid can focus the closed title again. Play
 * builds a stream URL and hands a PlaybackTarget to the player manager.
 */
package br.com.torrevia.iptv.feature.movies

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.core.provisioning.StreamUrlFactory
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.ui.components.CatalogGridScreen
import br.com.torrevia.iptv.ui.components.MovieDetailOverlay
import br.com.torrevia.iptv.ui.components.TvFocusRegion

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Every screenState map is indexed by route, so each route keeps its own selection.
 * categoryFilter, virtualItems and showCategoryPane are passed straight to the grid.
 */
@Composable
fun MoviesScreen(
    catalog: CatalogRepository,
    screenState: ScreenStateStore,
    provisioning: IptvProvisioning,
    playerManagerProvider: () -> PlayerManager,
    adultAccessManager: AdultAccessManager,
    backgroundUrl: String,
    route: AppRoute = AppRoute.MOVIES,
    gridTitle: String? = "Filmes",
    categoryFilter: (CategoryEntity) -> Boolean = { true },
    virtualItems: List<CatalogItemEntity>? = null,
    showCategoryPane: Boolean = true,
    topNavRequester: FocusRequester? = null,
    contentEntryRequester: FocusRequester? = null,
    onDetailVisibilityChanged: (Boolean) -> Unit = {},
    onDetailClosed: () -> Unit = {},
    onOpenPlayer: () -> Unit
) {
    // Null means only the grid is active. Non-null shows the overlay and turns off the grid's
    // focus region.
    var selectedItem by remember { mutableStateOf<CatalogItemEntity?>(null) }
    var details by remember { mutableStateOf<MovieDetails?>(null) }
    var progress by remember { mutableStateOf<WatchProgressEntity?>(null) }
    var relatedMovies by remember { mutableStateOf<List<CatalogItemEntity>>(emptyList()) }
    var favorite by remember { mutableStateOf(false) }
    var isLoadingDetails by remember { mutableStateOf(false) }
    // Set to the closed item's key when the overlay closes and cleared on the next grid pick. The
    // grid receives it so it can put focus back on that tile.
    var restoreFocusKey by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Used only to look up a category name for the adult check and for favorites. It stays empty
    // until the flow emits, so names resolve to "" before then.
    val categories by catalog.categories("movie").collectAsState(initial = emptyList())

    // Keyed on the item key, so it also runs when switching to a related title; it still reports
    // true in that case.
    LaunchedEffect(selectedItem?.key) { onDetailVisibilityChanged(selectedItem != null) }

    // Restore the open detail from the saved screen state, by item or by stored key
    LaunchedEffect(Unit) {
        // Returns early if an item is already selected, so restoring never replaces it.
        if (selectedItem != null) return@LaunchedEffect
        val direct = screenState.selectedCatalogItem[route]
        val key = screenState.selectedItem[route]
        selectedItem = when {
            direct != null -> direct
            // A saved object wins; otherwise the key is looked up. If that fails, the part after
            // "movie:" is used as an id, so "movie:123" becomes findById("movie", "123"). A key
            // without that prefix yields "" and nothing is found.
            !key.isNullOrBlank() -> catalog.findByKey(key)
                ?: key.substringAfter("movie:", "").takeIf { it.isNotBlank() }?.let { catalog.findById("movie", it) }
            else -> null
        }
    }

    LaunchedEffect(selectedItem?.key) {
        val item = selectedItem ?: return@LaunchedEffect
        // Clears the previous title's data first so the overlay never shows stale details while
        // loading. A key change restarts this effect and cancels any earlier run.
        details = null
        relatedMovies = emptyList()
        isLoadingDetails = true
        // The three lookups run at once, and none of the results is assigned until all have
        // finished.
        val (saved, favoriteNow, movieDetails) = coroutineScope {
            val savedProgress = async { catalog.progressFor(item.key) }
            val isFavorite = async { catalog.isFavorite(item.key) }
            val loadedDetails = async { catalog.movieDetails(provisioning, item) }
            Triple(savedProgress.await(), isFavorite.await(), loadedDetails.await())
        }
        progress = saved
        favorite = favoriteNow
        details = movieDetails
        isLoadingDetails = false
        // Runs after the loading flag is cleared, so details can show before the related list
        // arrives. The list is capped at 5 and also uses the loaded details.
        relatedMovies = catalog.relatedMoviesByGenre(item, movieDetails, 5)
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // contentEntryRequester is handed to the grid only while no detail is open; otherwise the
        // overlay gets it.
        TvFocusRegion(selectedItem == null) {
            CatalogGridScreen(
                "movie", gridTitle.orEmpty(), route, catalog, screenState, adultAccessManager, backgroundUrl, restoreFocusKey,
                topNavRequester,
                contentEntryRequester.takeIf { selectedItem == null },
                categoryFilter, virtualItems, showCategoryPane
            ) { item ->
                restoreFocusKey = null
                // Saves the selection before showing it, so the restore effect can reopen this
                // item by object or key on a later visit.
                screenState.selectedCategory[route] = item.categoryId
                screenState.focusedCategory[route] = item.categoryId
                screenState.selectedCatalogItem[route] = item
                screenState.focusedItem[route] = item.key
                selectedItem = item
            }
        }

        // BackHandler exists only while the overlay is shown. Its body does the same as onClose.
        selectedItem?.let { item ->
            BackHandler(onBack = {
                restoreFocusKey = item.key
                screenState.selectedCategory[route] = item.categoryId
                screenState.focusedCategory[route] = item.categoryId
                screenState.focusedItem[route] = item.key
                screenState.selectedItem.remove(route)
                screenState.selectedCatalogItem.remove(route)
                selectedItem = null
                onDetailClosed()
            })

            // onRelated changes selectedItem, which reruns both key-based effects for the new
            // title. onToggleFavorite stores whatever state toggleFavorite returns.
            MovieDetailOverlay(
                item = item,
                details = details,
                progress = progress,
                loading = isLoadingDetails,
                related = relatedMovies,
                favorite = favorite,
                topNavRequester = topNavRequester,
                contentEntryRequester = contentEntryRequester,
                onPlay = { startPosition ->
                    val url = StreamUrlFactory.forItem(provisioning, item)
                    if (url.isNotBlank()) {
                        // Falls back to "" when categories haven't loaded or the id has no match.
                        // That name then goes to AdultContentPolicy.
                        val categoryName = categories.firstOrNull { it.id == item.categoryId }?.name.orEmpty()
                        // Called only for a non-blank URL; otherwise play does nothing. The poster
                        // comes from details unless it is null or blank, then from the item.
                        playerManagerProvider().playVod(
                            PlaybackTarget(
                                key = item.key,
                                title = item.title,
                                url = url,
                                type = "movie",
                                contentId = item.id,
                                categoryId = item.categoryId,
                                poster = details?.poster?.ifBlank { null } ?: item.poster,
                                containerExt = item.containerExt,
                                isAdult = AdultContentPolicy.isAdult(item, categoryName)
                            ),
                            startPosition
                        )
                        // Called only after playVod has been handed its target.
                        onOpenPlayer()
                    }
                },
                onToggleFavorite = {
                    val categoryName = categories.firstOrNull { it.id == item.categoryId }?.name.orEmpty()
                    scope.launch { favorite = catalog.toggleFavorite(item, categoryName) }
                },
                onRelated = { related ->
                    screenState.selectedCategory[route] = related.categoryId
                    screenState.focusedCategory[route] = related.categoryId
                    screenState.focusedItem[route] = related.key
                    selectedItem = related
                },
                onClose = {
                    restoreFocusKey = item.key
                    screenState.selectedCategory[route] = item.categoryId
                    screenState.focusedCategory[route] = item.categoryId
                    screenState.focusedItem[route] = item.key
                    screenState.selectedItem.remove(route)
                    screenState.selectedCatalogItem.remove(route)
                    selectedItem = null
                    onDetailClosed()
                }
            )
        }
    }
}
