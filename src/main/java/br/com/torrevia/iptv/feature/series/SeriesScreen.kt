/*
 * Shows a series catalog grid and, once a series is chosen, a detail overlay with its seasons,
 * episodes, watch progress and favorite state, from which an episode is handed to the player. The
 * selected item drives everything. Choosing it in the grid, or restoring it from the screen-state
 * store, triggers one load of details, episodes and favorite status. Closing it writes focus keys
 * back so the grid can return to the same card. Route-keyed maps in the screen-state store keep
 * the selection, season and episode index across visits, so every write and removal here is keyed
 * by the route parameter.
 */
package br.com.torrevia.iptv.feature.series

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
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
import br.com.torrevia.iptv.ui.components.SeriesDetailOverlay
import br.com.torrevia.iptv.ui.components.TvFocusRegion

/**
 * Only onOpenPlayer is required; the defaults set up the standard series tab, and the category
 * filter, virtual items and pane flag let callers reuse the screen for other views of the same
 * catalog.
 */
@Composable
fun SeriesScreen(
    catalog: CatalogRepository,
    screenState: ScreenStateStore,
    provisioning: IptvProvisioning,
    playerManagerProvider: () -> PlayerManager,
    adultAccessManager: AdultAccessManager,
    backgroundUrl: String,
    route: AppRoute = AppRoute.SERIES,
    gridTitle: String? = "Séries",
    categoryFilter: (CategoryEntity) -> Boolean = { true },
    virtualItems: List<CatalogItemEntity>? = null,
    showCategoryPane: Boolean = true,
    topNavRequester: FocusRequester? = null,
    contentEntryRequester: FocusRequester? = null,
    onDetailVisibilityChanged: (Boolean) -> Unit = {},
    onDetailClosed: () -> Unit = {},
    onOpenPlayer: () -> Unit
) {
    // The selected item is the single switch between grid mode (null) and detail mode (non-null);
    // both effects below are keyed on its key.
    var selected by remember { mutableStateOf<CatalogItemEntity?>(null) }
    var episodes by remember { mutableStateOf<List<SeriesEpisodeEntity>>(emptyList()) }
    var details by remember { mutableStateOf<MovieDetails?>(null) }
    // Season 1 is only a placeholder until the load effect picks a season from the episodes
    // actually returned.
    var selectedSeason by remember { mutableIntStateOf(1) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var favorite by remember { mutableStateOf(false) }
    // Set to the closed series' key when the overlay is dismissed, and cleared on a new click, so
    // the grid gets a key to move focus back to only after a close.
    var restoreFocusKey by remember { mutableStateOf<String?>(null) }
    // Keyed by episode key; it is cleared at the start of every load so progress from a previous
    // series is never shown.
    val progress = remember { mutableStateMapOf<String, WatchProgressEntity>() }
    val scope = rememberCoroutineScope()
    val categories by catalog.categories("series").collectAsState(initial = emptyList())

    // Reports visibility each time the selected key changes, including the change back to null
    // when the overlay closes.
    LaunchedEffect(selected?.key) { onDetailVisibilityChanged(selected != null) }

    // Restores the series that was open when the screen was last left.
    LaunchedEffect(Unit) {
        if (selected == null) {
            // A full catalog item stored earlier is preferred; otherwise a stored key is looked up
            // directly, and failing that the text after "series:" is tried as a series id, so
            // "series:42" falls back to findById("series", "42").
            selected = screenState.selectedCatalogItem[route]
                ?: screenState.selectedItem[route]?.takeIf { it.isNotBlank() }?.let { key ->
                    catalog.findByKey(key) ?: key.substringAfter("series:", "").takeIf { it.isNotBlank() }?.let { id -> catalog.findById("series", id) }
                }
        }
    }

    LaunchedEffect(selected?.key) {
        val item = selected ?: return@LaunchedEffect
        // A different series than the one last detailed drops the persisted season and episode
        // index, so the new series starts fresh, while reopening the same series keeps them for
        // focus restoration.
        val sameDetail = screenState.detailItemKey[route] == item.key
        if (!sameDetail) {
            screenState.detailItemKey[route] = item.key
            screenState.selectedSeason.remove(route)
            screenState.selectedEpisodeIndex.remove(route)
        }
        loading = true
        error = ""
        progress.clear()
        details = null
        // The three lookups run concurrently and the triple is built only after all finish. Only
        // the episode call is wrapped in runCatching, so an episode failure becomes a message here
        // while failures in the other two calls are not caught in this effect.
        val (movieDetails, result, isFavorite) = coroutineScope {
            val detailsTask = async { catalog.seriesDetails(provisioning, item) }
            val episodesTask = async { runCatching { catalog.seriesEpisodes(provisioning, item) } }
            val favoriteTask = async { catalog.isFavorite(item.key) }
            Triple(detailsTask.await(), episodesTask.await(), favoriteTask.await())
        }
        details = movieDetails
        favorite = isFavorite
        result.exceptionOrNull()?.let {
            // The fallback text is used only when the thrown exception carries no message.
            error = it.message ?: "Não foi possível carregar os episódios."
        }
        val episodeResult = result.getOrElse { emptyList() }
        episodes = episodeResult
        val availableSeasons = episodeResult.map { it.seasonNumber }.distinct()
        val persistedSeason = screenState.selectedSeason[route]
        // The stored season is kept only if some episode belongs to it. For example, seasons [2,
        // 3] with stored 5 select 2, with stored 3 select 3, and an empty episode list selects 1.
        selectedSeason = if (persistedSeason != null && availableSeasons.contains(persistedSeason)) {
            persistedSeason
        } else {
            episodeResult.minOfOrNull { it.seasonNumber } ?: 1
        }
        // Writing the chosen season back keeps the store consistent when the stored value was
        // missing or invalid.
        screenState.selectedSeason[route] = selectedSeason
        progress.putAll(catalog.progress(episodeResult.map { it.key }))
        // Loading is cleared only after progress is filled, so the overlay never shows episodes
        // without their progress while marked loaded.
        loading = false
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The grid region is enabled only while no series is open, and its entry requester is
        // withheld in that case, so the grid does not take focus from the overlay.
        TvFocusRegion(enabled = selected == null) {
            CatalogGridScreen(
                type = "series",
                title = gridTitle.orEmpty(),
                route = route,
                catalog = catalog,
                screenState = screenState,
                adultAccessManager = adultAccessManager,
                backgroundUrl = backgroundUrl,
                restoreFocusKey = restoreFocusKey,
                topNavRequester = topNavRequester,
                contentEntryRequester = if (selected == null) contentEntryRequester else null,
                categoryFilter = categoryFilter,
                virtualItems = virtualItems,
                showCategoryPane = showCategoryPane,
                onItemClick = { item ->
                    restoreFocusKey = null
                    screenState.selectedCategory[route] = item.categoryId
                    screenState.focusedCategory[route] = item.categoryId
                    screenState.selectedCatalogItem[route] = item
                    screenState.focusedItem[route] = item.key
                    selected = item
                }
            )
        }

        // Copied to a local so the callbacks below capture one non-null item even if the selection
        // state changes later.
        val item = selected
        if (item != null) {
            // Back mirrors onClose step for step. Both must stay in sync, or back and the close
            // button would leave different focus and selection state in the store.
            BackHandler {
                restoreFocusKey = item.key
                screenState.selectedCategory[route] = item.categoryId
                screenState.focusedCategory[route] = item.categoryId
                screenState.focusedItem[route] = item.key
                screenState.selectedItem.remove(route)
                screenState.selectedCatalogItem.remove(route)
                screenState.selectedEpisodeIndex.remove(route)
                selected = null
                onDetailClosed()
            }
            // Index 0 is only a default; focus restoration is requested only when an index was
            // actually stored for this route.
            val episodeIndex = screenState.selectedEpisodeIndex[route] ?: 0
            val restoreEpisodeFocus = screenState.selectedEpisodeIndex.containsKey(route)
            SeriesDetailOverlay(
                series = item,
                details = details,
                episodes = episodes,
                selectedSeason = selectedSeason,
                progress = progress,
                loading = loading,
                error = error,
                favorite = favorite,
                topNavRequester = topNavRequester,
                contentEntryRequester = contentEntryRequester,
                initialEpisodeIndex = episodeIndex,
                restoreEpisodeFocus = restoreEpisodeFocus,
                onSeason = {
                    selectedSeason = it
                    screenState.selectedSeason[route] = it
                    screenState.selectedEpisodeIndex[route] = 0
                },
                onEpisodeFocused = { screenState.selectedEpisodeIndex[route] = it },
                onEpisode = { episode, start ->
                    screenState.selectedSeason[route] = episode.seasonNumber
                    val seasonEpisodes = episodes.filter { it.seasonNumber == episode.seasonNumber }
                    val index = seasonEpisodes.indexOfFirst { it.key == episode.key }
                    if (index >= 0) screenState.selectedEpisodeIndex[route] = index
                    val url = StreamUrlFactory.forEpisode(provisioning, episode)
                    if (url.isNotBlank()) {
                        // The category name feeds the adult-content check, and an unknown category
                        // id yields an empty name.
                        val categoryTitle = categories.firstOrNull { it.id == item.categoryId }?.name.orEmpty()
                        // The subtitle reads like "Show • T2 E5". The series poster is used unless
                        // blank, in which case the episode's poster is used.
                        playerManagerProvider().playVod(
                            target = PlaybackTarget(
                                key = episode.key,
                                title = episode.title,
                                url = url,
                                type = "episode",
                                subtitle = "${item.title} • T${episode.seasonNumber} E${episode.episodeNumber}",
                                contentId = episode.id,
                                categoryId = item.categoryId,
                                poster = item.poster.ifBlank { episode.poster },
                                containerExt = episode.containerExt,
                                seriesId = item.id,
                                seriesTitle = item.title,
                                seasonNumber = episode.seasonNumber,
                                episodeNumber = episode.episodeNumber,
                                isAdult = AdultContentPolicy.isAdult(item, categoryTitle)
                            ),
                            startPositionMs = start
                        )
                        // The player opens only when a non-blank stream URL was built; otherwise
                        // the tap only updates the stored season and episode index.
                        onOpenPlayer()
                    }
                },
                onToggleFavorite = {
                    val categoryTitle = categories.firstOrNull { it.id == item.categoryId }?.name.orEmpty()
                    scope.launch { favorite = catalog.toggleFavorite(item, categoryTitle) }
                },
                onClose = {
                    restoreFocusKey = item.key
                    screenState.selectedCategory[route] = item.categoryId
                    screenState.focusedCategory[route] = item.categoryId
                    screenState.focusedItem[route] = item.key
                    screenState.selectedItem.remove(route)
                    screenState.selectedCatalogItem.remove(route)
                    screenState.selectedEpisodeIndex.remove(route)
                    selected = null
                    onDetailClosed()
                }
            )
        }
    }
}
