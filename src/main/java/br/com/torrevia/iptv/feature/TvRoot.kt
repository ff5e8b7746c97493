/*
 * Builds the television's root: a session gate whose content is the catalog gate around the main
 * layout, plus the startup banner. The update overlay is drawn last on a black background. TvMain
 * keeps the chosen route in state, mirrored into screenState.lastRoute, and draws the side menu
 * beside that route's screen inside a focus region. Catalog items, banners and watch-progress rows
 * pass through the open, play and resume lambdas; these either switch route with a preselected
 * item or start the player manager. The flags vodOpen and liveOpen choose which fullscreen player
 * is drawn over the layout while the manager has a current item, and closing one increments
 * restoreFocus.
 */
package br.com.torrevia.iptv.feature

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import br.com.torrevia.iptv.AppContainer
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.model.Banner
import br.com.torrevia.iptv.core.model.ClientState
import br.com.torrevia.iptv.core.update.AppUpdateOverlay
import br.com.torrevia.iptv.core.update.AppUpdateUiState
import br.com.torrevia.iptv.feature.account.AccountScreen
import br.com.torrevia.iptv.feature.favorites.FavoritesScreen
import br.com.torrevia.iptv.feature.football.FootballScreen
import br.com.torrevia.iptv.feature.history.HistoryScreen
import br.com.torrevia.iptv.feature.home.HomeScreen
import br.com.torrevia.iptv.feature.live.LiveScreen
import br.com.torrevia.iptv.feature.movies.MoviesScreen
import br.com.torrevia.iptv.feature.player.VodFullscreenPlayer
import br.com.torrevia.iptv.feature.search.SearchScreen
import br.com.torrevia.iptv.feature.series.SeriesScreen
import br.com.torrevia.iptv.feature.special.KidsAnimeScreen
import br.com.torrevia.iptv.mobile.MobileCatalogGate
import br.com.torrevia.iptv.mobile.MobilePlayer
import br.com.torrevia.iptv.mobile.SessionGate
import br.com.torrevia.iptv.mobile.resumeItem
import br.com.torrevia.iptv.mobile.target
import br.com.torrevia.iptv.ui.components.AppSideNav
import br.com.torrevia.iptv.ui.components.StartupBannerHost
import br.com.torrevia.iptv.ui.components.TvFocusRegion
import kotlinx.coroutines.launch

/**
 * The television's root, shown by MainActivity on a TV: the session gate MobileRoot uses, then
 * AppSideNav beside the screen of the chosen [AppRoute]; the fullscreen players, the startup banner
 * and the update overlay over everything.
 */
@Composable
fun TvRoot(container: AppContainer) {
    // Collected once here, so the startup banner and the overlay see the same update state.
    val update by container.appUpdateManager.uiState.collectAsState()
    // The update's primary action needs an Activity; when the context is not one, that button does
    // nothing.
    val activity = LocalContext.current as? Activity
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The gate's account slot gets the account screen, whose renewal callback forces a session
        // refresh.
        SessionGate(container, account = {
            AccountScreen(container.accountRepository) { container.sessionRepository.refresh(force = true) }
        }) { state, offline ->
            MobileCatalogGate(container, state) { TvMain(container, state) }
            // The banner is given the offline flag and whether any update state other than Idle is
            // present.
            StartupBannerHost(container.sessionRepository, offline, update != AppUpdateUiState.Idle)
        }
        // Drawn last in the Box, so it sits above every screen and both players.
        AppUpdateOverlay(update, onPrimary = { activity?.let(container.appUpdateManager::primaryAction) }, onLater = container.appUpdateManager::later)
    }
}

@Composable
private fun TvMain(container: AppContainer, state: ClientState) {
    val screenState = container.screenState
    val catalog = container.catalogRepository
    val manager = container.playerManager
    val adult = container.adultAccessManager
    val provisioning = state.provisioning
    val look = state.appearance
    val scope = rememberCoroutineScope()
    // Starts from the route stored in screenState, so a recreated TvMain reopens the last screen.
    var route by remember { mutableStateOf(screenState.lastRoute) }
    var vodOpen by remember { mutableStateOf(false) }
    var liveOpen by remember { mutableStateOf(false) }
    // Raised when a fullscreen player closes, so the screen below takes its focus back.
    var restoreFocus by remember { mutableIntStateOf(0) }
    val current by manager.current.collectAsState()
    val navRequester = remember { FocusRequester() }
    val contentRequester = remember { FocusRequester() }
    // Every navigation goes through go, so the stored route always matches the visible one.
    val go: (AppRoute) -> Unit = { route = it; screenState.lastRoute = it }
    // Only raises the flag; the fullscreen VOD player appears once the manager also has a current
    // item.
    val openPlayer = { vodOpen = true }
    // A title opens in its route's details, which restore the stored item; a channel plays live.
    val open: (CatalogItemEntity) -> Unit = { item ->
        when (item.type) {
            "live" -> { manager.playLive(item.target(state)); go(AppRoute.LIVE) }
            "series" -> { screenState.selectedCatalogItem[AppRoute.SERIES] = item; go(AppRoute.SERIES) }
            else -> { screenState.selectedCatalogItem[AppRoute.MOVIES] = item; go(AppRoute.MOVIES) }
        }
    }
    // A movie goes through resumeItem, which hands back a target and a position; playVod runs
    // before the player is shown. Any other type goes to open, so a channel plays live and a
    // series shows its details.
    val play: (CatalogItemEntity) -> Unit = { item ->
        if (item.type == "movie") scope.launch {
            resumeItem(catalog, item, { target, position -> manager.playVod(target, position); vodOpen = true }, state)
        } else open(item)
    }
    // A movie resumes at its saved position; an episode opens its series.
    val resume: (WatchProgressEntity) -> Unit = { row ->
        scope.launch {
            // An episode row is looked up as its series by seriesId and opened. Other rows are
            // found by content key and played. A row whose item is no longer in the catalog does
            // nothing.
            if (row.contentType == "episode") catalog.findById("series", row.seriesId)?.let(open)
            else catalog.findByKey(row.contentKey)?.let(play)
        }
    }
    // Looks up the banner's item by type and id, then hands it to play or open; if the item is not
    // found, nothing happens.
    val banner: (Banner, (CatalogItemEntity) -> Unit) -> Unit = { b, then ->
        scope.launch { catalog.findById(b.contentType, b.contentId)?.let(then) }
    }
    // Under a fullscreen player the screen keeps its state (and the football match its playback)
    // but not the focus, so the remote reaches the player's controls: a detail overlay's focus
    // trap or a channel row would otherwise keep it.
    TvFocusRegion(enabled = !((vodOpen || liveOpen) && current != null)) { Row(Modifier.fillMaxSize()) {
        // The rows outgrow a 540 dp screen, so the menu scrolls to the focused one.
        AppSideNav(route, go, Modifier.focusRequester(navRequester).verticalScroll(rememberScrollState()))
        // Takes all the width the side menu leaves.
        Box(Modifier.weight(1f).fillMaxHeight()) {
            // Keying by route discards the previous screen's remembered state on each route
            // change. Only what screenState holds carries over.
            key(route) {
                when (route) {
                    // The banner's play and info actions share one lookup and differ only in
                    // whether the item plays or opens.
                    AppRoute.HOME -> HomeScreen(
                        state.banners, look, state.homeFeatured, provisioning, catalog,
                        onOpenMovies = { go(AppRoute.MOVIES) },
                        onOpenSeriesCategory = { screenState.selectedCategory[AppRoute.SERIES] = it; go(AppRoute.SERIES) },
                        onPlayBanner = { banner(it, play) },
                        onOpenBannerInfo = { banner(it, open) },
                        onOpenCatalogItem = open,
                        onResume = resume,
                        topNavRequester = navRequester,
                        contentEntryRequester = contentRequester,
                        restoreFocusSignal = restoreFocus,
                    )
                    // The trailing lambda only sets liveOpen; the live player shows once the
                    // manager has a current item.
                    AppRoute.LIVE -> LiveScreen(
                        catalog, provisioning, manager, screenState, adult, look.bgTvUrl, navRequester, contentRequester,
                        restoreFocus,
                    ) { liveOpen = true }
                    // The movies, series and kids/anime screens receive the manager as a provider
                    // lambda, and show the VOD player through openPlayer.
                    AppRoute.MOVIES -> MoviesScreen(
                        catalog, screenState, provisioning, { container.playerManager }, adult, look.bgMoviesUrl,
                        topNavRequester = navRequester, contentEntryRequester = contentRequester, onOpenPlayer = openPlayer,
                    )
                    AppRoute.SERIES -> SeriesScreen(
                        catalog, screenState, provisioning, { container.playerManager }, adult, look.bgSeriesUrl,
                        topNavRequester = navRequester, contentEntryRequester = contentRequester, onOpenPlayer = openPlayer,
                    )
                    // KIDS and ANIME share one screen, which gets the route to tell them apart;
                    // both use the home background.
                    AppRoute.KIDS, AppRoute.ANIME -> KidsAnimeScreen(
                        route, catalog, screenState, provisioning, { container.playerManager }, adult, look.bgHomeUrl,
                        navRequester, contentRequester, onOpenPlayer = openPlayer,
                    )
                    // A football match plays in the live player, since its callback sets liveOpen.
                    AppRoute.FOOTBALL -> FootballScreen(container.footballRepository, manager, provisioning) { liveOpen = true }
                    // Search and favourites only open items: a movie or series goes to its
                    // details, and a channel plays live.
                    AppRoute.SEARCH -> SearchScreen(catalog, open)
                    AppRoute.FAVORITES -> FavoritesScreen(catalog, screenState, navRequester, contentRequester, open)
                    // History rows go through resume, so a movie plays from its saved position.
                    AppRoute.HISTORY -> HistoryScreen(catalog, resume)
                    // The same account screen as the session gate's, with the same forced refresh
                    // after a renewal.
                    AppRoute.ACCOUNT -> AccountScreen(container.accountRepository) { container.sessionRepository.refresh(force = true) }
                }
            }
        }
    } }
    // Copied to a local, so the null checks below smart-cast for both players.
    val playing = current
    if (vodOpen && playing != null) {
        // Stops playback before incrementing restoreFocus, so the screen below takes focus back
        // after the manager has stopped.
        val close: () -> Unit = {
            vodOpen = false
            manager.stop()
            restoreFocus++
        }
        // The end of playback closes the player exactly as the back action does.
        VodFullscreenPlayer(catalog, provisioning, manager, playing, onClose = close, onPlaybackFinished = { close() })
    }
    // Live channels and football matches play full screen in the player that zaps and shows the guide.
    if (liveOpen && playing != null) MobilePlayer(container, state, playing) {
        // Unlike the VOD close, this does not call manager.stop(); it only hides the player and
        // returns focus.
        liveOpen = false
        restoreFocus++
    }
}
