/*
 * Shows the Kids or Anime section as two tabs, movies and series, and places the movies or series
 * browser below them. The selected tab is kept in saveable state keyed by the route. A launched
 * effect loads that tab's item list from the catalog repository again whenever the route, catalog
 * revision, tab or retry counter changes. While a load runs or after it fails, the content area
 * shows a message or a retry button instead of the browser. Focus requesters link the tab buttons,
 * the retry button and the browser's entry point for D-pad navigation, and changing tab clears the
 * route's saved browse state.
 */
package br.com.torrevia.iptv.feature.special

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.feature.movies.MoviesScreen
import br.com.torrevia.iptv.feature.series.SeriesScreen
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

import java.util.concurrent.CancellationException

/** The two tabs of the Kids and Anime screens. */
private enum class SpecialMode { MOVIES, SERIES }

@Composable
fun KidsAnimeScreen(
    route: AppRoute,
    catalog: CatalogRepository,
    screenState: ScreenStateStore,
    provisioning: IptvProvisioning,
    playerManagerProvider: () -> PlayerManager,
    adultAccessManager: AdultAccessManager,
    backgroundUrl: String,
    topNavRequester: FocusRequester? = null,
    contentEntryRequester: FocusRequester? = null,
    onDetailVisibilityChanged: (Boolean) -> Unit = {},
    hideChrome: Boolean = false,
    onOpenPlayer: () -> Unit
) {
    // Throws IllegalArgumentException for any route other than KIDS or ANIME.
    require(route == AppRoute.KIDS || route == AppRoute.ANIME)
    // The tab is saved by enum name so it survives recreation; because it is keyed on route.name,
    // switching to the other route starts again on MOVIES.
    var modeName by rememberSaveable(route.name) { mutableStateOf(SpecialMode.MOVIES.name) }
    // If the saved name does not match a tab, the code falls back to MOVIES instead of throwing.
    val mode = runCatching { SpecialMode.valueOf(modeName) }.getOrDefault(SpecialMode.MOVIES)
    val catalogRevision by catalog.catalogRevision.collectAsState()
    // Both lists are kept per route and survive tab switches, so a tab that was shown before
    // reuses its last list as a cache.
    var specialMovies by remember(route) { mutableStateOf<List<CatalogItemEntity>>(emptyList()) }
    var specialSeries by remember(route) { mutableStateOf<List<CatalogItemEntity>>(emptyList()) }
    // The key includes mode, so each tab switch starts in the loading state until the effect
    // checks the cache.
    var loading by remember(route, mode) { mutableStateOf(true) }
    var loadError by remember(route, mode) { mutableStateOf("") }
    // The retry button increments this counter. Because it is an effect key, each increment runs
    // the load again.
    var retryKey by remember(route) { mutableStateOf(0) }
    // Restarting on catalogRevision reloads the list after the catalog changes. Each restart
    // cancels the run that was in progress.
    LaunchedEffect(route, catalogRevision, mode, retryKey) {
        // Only show the loading state when nothing is cached yet for this mode
        val hasContent = when (mode) {
            SpecialMode.MOVIES -> specialMovies.isNotEmpty()
            SpecialMode.SERIES -> specialSeries.isNotEmpty()
        }
        // For example, switching back to SERIES with 20 cached series keeps the grid on screen
        // while it refreshes, instead of showing the loading message.
        loading = !hasContent
        loadError = ""
        try {
            when (mode) {
                SpecialMode.MOVIES -> specialMovies = catalog.specialMovieItems(route)
                SpecialMode.SERIES -> specialSeries = catalog.specialSeriesItems(route)
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // Any other exception leaves the previous list in place and shows this message with a
            // retry button.
            loadError = "Não foi possível carregar esta seção."
        } finally {
            // Runs on success, on failure and on cancellation, so the loading flag never stays
            // set.
            loading = false
        }
    }
    // If the caller supplies an entry requester, it becomes the movies tab's requester, which lets
    // the caller move focus into this screen.
    val moviesTabRequester = contentEntryRequester ?: remember { FocusRequester() }
    val seriesTabRequester = remember { FocusRequester() }
    // A new requester is created for each mode. The retry button and the browser's content entry
    // share it, so pressing Down from a tab reaches whichever of the two is shown.
    val filterRowRequester = remember(mode) { FocusRequester() }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (!hideChrome) {
            Row(
                modifier = Modifier.padding(start = 28.dp, top = 6.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                SpecialTypeButton(
                    text = "FILMES",
                    selected = mode == SpecialMode.MOVIES,
                    requester = moviesTabRequester,
                    left = FocusRequester.Cancel,
                    right = seriesTabRequester,
                    up = topNavRequester,
                    down = if (loading) FocusRequester.Cancel else filterRowRequester
                ) { changeMode(mode, screenState, route, { modeName = it }, SpecialMode.MOVIES) }
                SpecialTypeButton(
                    text = "SÉRIES",
                    selected = mode == SpecialMode.SERIES,
                    requester = seriesTabRequester,
                    left = moviesTabRequester,
                    right = FocusRequester.Cancel,
                    up = topNavRequester,
                    down = if (loading) FocusRequester.Cancel else filterRowRequester
                ) { changeMode(mode, screenState, route, { modeName = it }, SpecialMode.SERIES) }
            }
        }
        // The top padding leaves room for the tab row when chrome is shown.
        Box(modifier = Modifier.fillMaxSize().padding(top = if (hideChrome) 0.dp else 48.dp), contentAlignment = Alignment.TopStart) {
            if (loading || loadError.isNotBlank()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    when {
                        loading -> UltraText("Carregando ${route.label}...", fontSize = 18, color = Color.White)
                        else -> TvFocusableBox(
                            onClick = { retryKey++ },
                            modifier = Modifier.width(420.dp).height(80.dp),
                            assignedFocusRequester = filterRowRequester,
                            focusUp = if (hideChrome) null else if (mode == SpecialMode.MOVIES) moviesTabRequester else seriesTabRequester
                        ) { _ -> UltraText("$loadError Tentar novamente", fontSize = 16, color = Color.White) }
                    }
                }
                // Skips the browser entirely while loading or after a failure.
                return@Box
            }
            when (mode) {
                SpecialMode.MOVIES -> MoviesScreen(
                    catalog = catalog,
                    screenState = screenState,
                    provisioning = provisioning,
                    playerManagerProvider = playerManagerProvider,
                    adultAccessManager = adultAccessManager,
                    backgroundUrl = backgroundUrl,
                    route = route,
                    gridTitle = if (route == AppRoute.KIDS) "Kids • Filmes" else "Anime • Filmes",
                    virtualItems = specialMovies,
                    categoryFilter = { !AdultContentPolicy.isAdult(it) },
                    topNavRequester = if (hideChrome) null else moviesTabRequester,
                    contentEntryRequester = filterRowRequester,
                    onDetailVisibilityChanged = onDetailVisibilityChanged,
                    onOpenPlayer = onOpenPlayer
                )
                SpecialMode.SERIES -> SeriesScreen(
                    catalog = catalog,
                    screenState = screenState,
                    provisioning = provisioning,
                    playerManagerProvider = playerManagerProvider,
                    adultAccessManager = adultAccessManager,
                    backgroundUrl = backgroundUrl,
                    route = route,
                    gridTitle = if (route == AppRoute.KIDS) "Kids • Séries" else "Anime • Séries",
                    virtualItems = specialSeries,
                    categoryFilter = { !AdultContentPolicy.isAdult(it) },
                    topNavRequester = if (hideChrome) null else seriesTabRequester,
                    contentEntryRequester = filterRowRequester,
                    onDetailVisibilityChanged = onDetailVisibilityChanged,
                    onOpenPlayer = onOpenPlayer
                )
            }
        }
    }
}

// Switching tabs resets the saved browse state of the route
private fun changeMode(
    active: SpecialMode,
    screenState: ScreenStateStore,
    route: AppRoute,
    setMode: (String) -> Unit,
    target: SpecialMode
) {
    // This guard keeps the saved browse state when the current tab is pressed again.
    if (target == active) return
    setMode(target.name)
    // Both tabs pass the same route, and the saved selections and scroll position are keyed on it,
    // so they are cleared before the new tab opens.
    screenState.clearSpecialRouteState(route)
}

@Composable
private fun SpecialTypeButton(
    text: String,
    selected: Boolean,
    requester: FocusRequester,
    left: FocusRequester,
    right: FocusRequester,
    up: FocusRequester?,
    down: FocusRequester,
    onClick: () -> Unit
) {
    // The selected tab gets a dark red background and the theme's red border; the other tab stays
    // dark grey.
    val backgroundColor = if (selected) Color(0xCC391116) else Color(0x99171920)
    val borderColor = if (selected) UltraColors.Red else Color(0x77545A65)
    
    TvFocusableBox(
        onClick = onClick,
        modifier = Modifier.width(190.dp).height(44.dp),
        focusScale = 1.025f,
        cornerRadius = 10.dp,
        borderColor = borderColor,
        focusedBorderColor = Color.White,
        backgroundColor = backgroundColor,
        assignedFocusRequester = requester,
        focusLeft = left,
        focusRight = right,
        focusUp = up,
        focusDown = down
    ) { focused ->
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The label turns pure white when the tab is selected or focused, and is light grey
            // otherwise.
            val highlighted = selected || focused
            UltraText(
                text = text,
                fontSize = 13,
                color = if (highlighted) Color.White else Color(0xFFE4E6EB),
                bold = true
            )
        }
    }
}

/**
 * Removes the route's saved category, item and focus selections and resets the scroll index and
 * offset to 0, so the next browser opens at the top.
 */
private fun ScreenStateStore.clearSpecialRouteState(route: AppRoute) {
    selectedCategory.remove(route)
    focusedCategory.remove(route)
    selectedItem.remove(route)
    selectedCatalogItem.remove(route)
    focusedItem.remove(route)
    scrollIndex[route] = 0
    scrollOffset[route] = 0
}
