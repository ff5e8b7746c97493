/*
 * Renders a full-screen series detail panel for D-pad navigation: an artwork backdrop, a poster
 * with favorite and back buttons, a metadata card, a row of season tabs and a list of the selected
 * season's episodes. Each display value comes from the loaded details and falls back to the
 * catalog item when the details field is null or blank. FocusRequesters are remembered per series,
 * season list and episode list. Two DpadFocusQueue instances carry arrow-key moves, one for
 * episodes and one for seasons, through the private moveEpisode and moveSeason helpers. Launched
 * effects scroll the season row, report the target episode and, once loading ends, either restore
 * a pending episode focus or focus the selected season tab.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.DpadNavigation
import br.com.torrevia.iptv.ui.theme.UltraColors
import coil.compose.AsyncImage

/**
 * Stateless overlay: the caller owns the selected season, the episode list, the progress map and
 * the loading and error flags, and this composable only reports what the user does through the
 * callbacks. onEpisode receives the saved resume position in milliseconds, or 0 when the episode
 * has no progress entry. initialEpisodeIndex is used only while restoreEpisodeFocus is pending.
 */
@Composable
fun SeriesDetailOverlay(
    series: CatalogItemEntity,
    details: MovieDetails? = null,
    episodes: List<SeriesEpisodeEntity>,
    selectedSeason: Int,
    progress: Map<String, WatchProgressEntity>,
    loading: Boolean,
    error: String,
    favorite: Boolean = false,
    topNavRequester: FocusRequester? = null,
    contentEntryRequester: FocusRequester? = null,
    initialEpisodeIndex: Int = 0,
    restoreEpisodeFocus: Boolean = false,
    onSeason: (Int) -> Unit,
    onEpisodeFocused: (Int) -> Unit = {},
    onEpisode: (SeriesEpisodeEntity, Long) -> Unit,
    onToggleFavorite: () -> Unit = {},
    onClose: () -> Unit
) {
    // Season numbers are deduplicated and sorted in ascending order, so the tabs appear in numeric
    // order whatever order the episodes arrive in; for example seasons 2, 1, 2, 3 become tabs 1,
    // 2, 3.
    val seasons = remember(episodes) { episodes.map { it.seasonNumber }.distinct().sorted() }
    // Only the selected season's episodes are listed. If selectedSeason is not among the loaded
    // seasons, this list is empty and the episode column shows no rows.
    val visibleEpisodes = remember(episodes, selectedSeason) {
        episodes.filter { it.seasonNumber == selectedSeason }
    }

    // A details value wins only when it is present and not blank. For example, details with an
    // empty backdrop fall back to series.backdrop, and null details fall back through the elvis
    // operator.
    val artwork = details?.backdrop?.ifBlank { series.backdrop } ?: series.backdrop
    val poster = details?.poster?.ifBlank { series.poster } ?: series.poster
    val title = details?.title?.ifBlank { series.title } ?: series.title
    val rating = details?.rating?.ifBlank { series.rating } ?: series.rating
    val plot = details?.plot.orEmpty()
    val cast = details?.cast.orEmpty()
    // Blank year or genre entries are dropped before joining. Year "2019" with an empty genre
    // gives "2019", and if both are blank the result is empty and the metadata line is not drawn.
    val metadata = listOfNotNull(
        details?.year?.takeIf { it.isNotBlank() },
        details?.genre?.takeIf { it.isNotBlank() }
    ).joinToString(" • ")

    // ── Focus requesters ──────────────────────────────────────────────────────
    // Recriados quando a série muda.
    val favoriteRequester    = remember(series.key) { FocusRequester() }
    // Keying on series.key means a different series gets fresh requesters, while recompositions of
    // the same series keep the ones already attached to the buttons.
    val closeRequester       = remember(series.key) { FocusRequester() }
    // First season gets the content entry requester when one is given.
    val seasonRequesters     = remember(seasons, contentEntryRequester) {
        // Index 0 is the lowest season after sorting. Any code outside this panel that focuses
        // contentEntryRequester therefore lands on the first season tab. Every other season gets
        // its own new requester.
        seasons.mapIndexed { i, season ->
            season to (if (i == 0 && contentEntryRequester != null) contentEntryRequester else FocusRequester())
        }.toMap()
    }
    // The episode keys give a content-based key, so the requesters below are rebuilt only when the
    // set of visible episodes really changes, not on every new list instance.
    val episodeKeys          = remember(visibleEpisodes) { visibleEpisodes.map { it.key } }
    // Builds one requester per visible episode, in the same order as visibleEpisodes. The episode
    // rows and moveEpisode both index this list with the row index, so its size must match
    // visibleEpisodes.size.
    val episodeRequesters    = remember(selectedSeason, episodeKeys) {
        List(visibleEpisodes.size) { FocusRequester() }
    }
    val seasonListState      = rememberLazyListState()
    val episodeListState     = rememberLazyListState()
    // The queues below launch their work in this scope, which is tied to the overlay's place in
    // the composition.
    val coroutineScope       = rememberCoroutineScope()
    // Filas de foco recriadas ao trocar de série ou de temporada (episódios) / lista de temporadas.
    val moveQueue = remember(series.key, selectedSeason) {
        // A new episode queue is made per series and season, so a move still pending for the old
        // season's rows is not applied to the new ones.
        DpadFocusQueue(coroutineScope)
    }
    // When the key changes, Compose disposes the previous effect first, so the old queue is
    // cancelled before the new one is used. Leaving the screen cancels it as well.
    DisposableEffect(moveQueue) { onDispose { moveQueue.cancel() } }
    val seasonMoveQueue = remember(series.key, seasons) {
        // The season queue is rebuilt only when the series or the list of seasons changes, not
        // when a different season is selected.
        DpadFocusQueue(coroutineScope)
    }
    DisposableEffect(seasonMoveQueue) { onDispose { seasonMoveQueue.cancel() } }
    // Starts as the caller's restoreEpisodeFocus flag and is cleared after the first restore.
    // After that, later season changes put focus on the season tab instead of an episode.
    val pendingEpisodeRestore = remember(series.key) { mutableStateOf(restoreEpisodeFocus) }
    // Falls back to the first season's requester when the selected season has no tab, and is null
    // when there are no seasons. The buttons' right moves and the episodes' up move use it.
    val selectedSeasonRequester = seasonRequesters[selectedSeason]
        ?: seasons.firstOrNull()?.let { seasonRequesters[it] }
    // This is null when the selected season has no episodes, so moving down from a season tab then
    // has no fixed focus target.
    val firstEpisodeRequester = episodeRequesters.firstOrNull()

    // Rola a lista de temporadas até a temporada selecionada, se ela não estiver visível.
    LaunchedEffect(selectedSeason, seasons) {
        // indexOf returns -1 when the selected season has no tab, and in that case nothing
        // scrolls.
        val idx = seasons.indexOf(selectedSeason)
        if (idx >= 0) {
            val visible = seasonListState.layoutInfo.visibleItemsInfo.any { it.index == idx }
            // The scroll is wrapped in runCatching so a failed or interrupted scroll does not end
            // the effect with an exception.
            if (!visible) runCatching { seasonListState.scrollToItem(idx) }
        }
    }

    // Runs when the season or its episode set changes, and reports which row will take focus so
    // the caller's remembered index stays current.
    LaunchedEffect(selectedSeason, episodeKeys) {
        // With no episodes there is no row to report or reveal.
        if (visibleEpisodes.isEmpty()) return@LaunchedEffect
        val targetIndex = if (pendingEpisodeRestore.value) {
            // Clamps the restore index into the list. For example, index 12 with 8 episodes gives
            // 7, and -3 gives 0.
            initialEpisodeIndex.coerceIn(0, visibleEpisodes.lastIndex.coerceAtLeast(0))
        } else {
            0
        }
        // The caller is told the target index before any focus moves, because the row's own
        // onFocusChanged only fires after focus arrives.
        onEpisodeFocused(targetIndex)
        // Waits one frame so the LazyColumn has laid out the new season's rows before it is asked
        // to reveal one.
        withFrameNanos { }
        DpadNavigation.revealListItem(episodeListState, targetIndex)
    }

    // Quando o carregamento termina: restaura o episódio pendente ou foca a temporada selecionada.
    LaunchedEffect(series.key, selectedSeason, seasons, visibleEpisodes.size, loading) {
        // Nothing is focused while loading or while no seasons are known, because no tab has been
        // composed to receive focus.
        if (!loading && seasons.isNotEmpty()) {
            // Aguarda dois quadros antes de mover o foco.
            withFrameNanos { }
            // Two frames give the when-branch switch from the loading message to the lists, and
            // then the lists' own layout, time to attach the requesters. requestFocus throws on a
            // requester that is not yet attached.
            withFrameNanos { }
            // Without a pending restore, or with nothing to restore into, focus goes to the
            // selected season tab, or to the first tab when the selected season has none.
            if (!pendingEpisodeRestore.value || visibleEpisodes.isEmpty()) {
                runCatching {
                    (seasonRequesters[selectedSeason] ?: seasonRequesters[seasons.first()])?.requestFocus()
                }
                return@LaunchedEffect
            }

            // visibleEpisodes is known not to be empty here, so lastIndex is at least 0 and the
            // clamp range is valid.
            val targetIndex = initialEpisodeIndex.coerceIn(0, visibleEpisodes.lastIndex)
            // The flag is cleared before focusing, so this restore happens at most once per series
            // even if the effect runs again.
            pendingEpisodeRestore.value = false
            DpadNavigation.revealListItem(episodeListState, targetIndex)
            // The revealed row may only be composed on the next frame, and its requester must be
            // attached before requestFocus can succeed.
            withFrameNanos { }
            // getOrNull guards against the requester list and the episode list being out of step
            // for a moment.
            runCatching { episodeRequesters.getOrNull(targetIndex)?.requestFocus() }
        }
    }


    // Panel root. cancelFocusChange in onExit stops D-pad moves from leaving the group, so the
    // buttons and lists below are the only focus targets while the overlay is shown.
    Box(
        modifier = Modifier
            .fillMaxSize()
            // Mantém o foco dentro do painel.
            .focusProperties { onExit = { cancelFocusChange() } }
            .focusGroup()
            .background(Color(0xFF02050E)),
        contentAlignment = Alignment.TopStart
    ) {
        // With a blank artwork URL no image is loaded, and the dark root background shows instead.
        if (artwork.isNotBlank()) {
            AsyncImage(artwork, title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }

        // A left-to-right gradient over the artwork. It is most opaque on the left, behind the
        // poster and text, and fades toward the right.
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    listOf(
                        Color(0xFC02050E),
                        Color(0xE802050E),
                        Color(0xB802050E),
                        Color(0x9602050E)
                    )
                )
            )
        )

        // Sizes scale with the available space and are clamped to fixed ranges. For a 960dp width:
        // horizontal padding is 28.8dp, the left column is 211.2dp, the poster is 181.2dp wide and
        // about 244.6dp tall, and the favorite button is about 156.3dp wide.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            val horizontalPadding = (maxWidth * 0.03f).coerceIn(22.dp, 40.dp)
            val verticalPadding = (maxHeight * 0.035f).coerceIn(18.dp, 30.dp)
            val leftWidth = (maxWidth * 0.220f).coerceIn(190.dp, 250.dp)
            val posterWidth = (leftWidth - 30.dp).coerceIn(160.dp, 205.dp)
            val posterHeight = (posterWidth * 1.35f).coerceIn(216.dp, 277.dp)
            val actionGap = 9.dp
            val actionWidth = (leftWidth * 0.74f).coerceIn(150.dp, 180.dp)
            val favoriteHeight = 46.dp
            val backHeight = 44.dp
            val contentGap = (maxWidth * 0.022f).coerceIn(18.dp, 28.dp)
            // Below 560dp of height, the synopsis and cast are limited to 3 lines and episode rows
            // shrink from 80dp to 72dp.
            val metadataLines = if (maxHeight < 560.dp) 3 else 4
            val episodeRowHeight = if (maxHeight < 560.dp) 72.dp else 80.dp

            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = horizontalPadding, vertical = verticalPadding),
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier.width(leftWidth).fillMaxHeight(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    AsyncImage(
                        model = poster,
                        contentDescription = title,
                        modifier = Modifier.width(posterWidth).height(posterHeight),
                        contentScale = ContentScale.Fit
                    )

                    Spacer(modifier = Modifier.height(14.dp))

                    // Favorite button. Left is blocked, up goes to the top navigation when one is
                    // given, down goes to Back and right goes to the selected season tab. The
                    // handlers report a key as handled only when requestFocus did not throw; right
                    // returns false when there is no season tab.
                    TvFocusableBox(
                        onClick = onToggleFavorite,
                        modifier = Modifier.width(actionWidth).height(favoriteHeight),
                        shape = 9.dp,
                        focusRequester = favoriteRequester,
                        nextFocusLeft = FocusRequester.Cancel,
                        nextFocusRight = selectedSeasonRequester,
                        nextFocusUp = topNavRequester ?: FocusRequester.Cancel,
                        nextFocusDown = closeRequester,
                        onDown = { runCatching { closeRequester.requestFocus(); true }.getOrDefault(false) },
                        onRight = {
                            selectedSeasonRequester?.let { requester ->
                                runCatching { requester.requestFocus(); true }.getOrDefault(false)
                            } ?: false
                        }
                    ) { _ ->
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            // The filled star shows that the series is already a favorite.
                            UltraText(if (favorite) "★ FAVORITO" else "☆ FAVORITO",
                                size = 10,
                                strong = true
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(actionGap))
                    // Back button. Its width is 57% of the left column, clamped to 118–140dp. Down
                    // and left are blocked, and up returns to the favorite button.
                    TvFocusableBox(
                        onClick = onClose,
                        modifier = Modifier.width((leftWidth * 0.57f).coerceIn(118.dp, 140.dp)).height(backHeight),
                        shape = 9.dp,
                        focusRequester = closeRequester,
                        nextFocusLeft = FocusRequester.Cancel,
                        nextFocusRight = selectedSeasonRequester,
                        nextFocusUp = favoriteRequester,
                        nextFocusDown = FocusRequester.Cancel,
                        onUp = { runCatching { favoriteRequester.requestFocus(); true }.getOrDefault(false) },
                        onRight = {
                            selectedSeasonRequester?.let { requester ->
                                runCatching { requester.requestFocus(); true }.getOrDefault(false)
                            } ?: false
                        }
                    ) { _ ->
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            UltraText("◀  VOLTAR",
                                size = 12,
                                strong = true
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.width(contentGap))

                // The right column takes all width left over after the left column and the gap.
                Column(
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .background(Color(0x7211141C))
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                UltraText(title,
                                    size = 22,
                                    strong = true,
                                    maxLines = 1
                                )
                                if (metadata.isNotBlank()) {
                                    Spacer(modifier = Modifier.height(3.dp))
                                    UltraText(metadata,
                                        color = UltraColors.muted,
                                        size = 10,
                                        maxLines = 1
                                    )
                                }
                            }

                            Spacer(modifier = Modifier.width(12.dp))
                            // The rating comes from the details or, when that is blank, from the
                            // catalog item.
                            ImdbRatingBadge(rating)
                        }

                        Spacer(modifier = Modifier.height(10.dp))

                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                            Column(modifier = Modifier.weight(1.35f)) {
                                UltraText("Sinopse",
                                    size = 11,
                                    strong = true
                                )
                                Spacer(modifier = Modifier.height(3.dp))
                                // A blank synopsis shows a loading message while details load, and
                                // a "not provided" message once loading has finished.
                                UltraText(
                                    plot.ifBlank {
                                        if (loading) "Carregando informações da série..."
                                        else "Sinopse não informada pelo provedor."
                                    },
                                    color = Color(0xFFE4E8F1),
                                    size = 9,
                                    maxLines = metadataLines
                                )
                            }

                            Spacer(modifier = Modifier.width(18.dp))

                            Column(modifier = Modifier.weight(1f)) {
                                UltraText("Elenco",
                                    size = 11,
                                    strong = true
                                )
                                Spacer(modifier = Modifier.height(3.dp))
                                // The cast text follows the same fallback as the synopsis,
                                // switching on the loading flag.
                                UltraText(
                                    cast.ifBlank {
                                        if (loading) "Carregando elenco..." else "Elenco não informado."
                                    },
                                    color = UltraColors.muted,
                                    size = 9,
                                    maxLines = metadataLines
                                )
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    UltraText("TEMPORADAS E EPISÓDIOS",
                        color = UltraColors.muted,
                        size = 12,
                        strong = true
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    // The loading or error message replaces the lists only when no episodes exist
                    // yet. Once episodes are present the lists show, even if loading is still true
                    // or an error string is set.
                    when {
                        loading && episodes.isEmpty() -> {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                UltraText("Carregando episódios...", size = 15)
                            }
                        }
                        error.isNotBlank() && episodes.isEmpty() -> {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                UltraText(error, color = UltraColors.red, size = 14)
                            }
                        }
                        else -> {
                            // ── Seletor de temporadas ─────────────────────────────────
                            LazyRow(
                                modifier = Modifier.fillMaxWidth().height(58.dp),
                                state = seasonListState
                            ) {
                                // Season numbers are unique after distinct(), so the season number
                                // itself is a stable item key.
                                items(seasons, key = { it }) { season ->
                                    val index = seasons.indexOf(season)
                                    val isSelected = season == selectedSeason
                                    // Season tab. Up goes to the top navigation, down enters the
                                    // episode list, and left or right step through the tabs.
                                    // Pressing one reports the season through onSeason and does
                                    // not change the selection locally.
                                    TvFocusableBox(
                                        onClick = { onSeason(season) },
                                        modifier = Modifier.padding(end = 8.dp).width(118.dp).height(46.dp),
                                        shape = 9.dp,
                                        focusRequester = seasonRequesters.getValue(season),
                                        nextFocusUp = topNavRequester ?: FocusRequester.Cancel,
                                        nextFocusDown = firstEpisodeRequester,
                                        onDown = {
                                            moveEpisode(
                                                moveQueue,
                                                visibleEpisodes,
                                                seasonRequesters,
                                                selectedSeason,
                                                seasons,
                                                episodeListState,
                                                episodeRequesters,
                                                -1,
                                                1
                                            )
                                        },
                                        onLeft = {
                                            moveSeason(
                                                seasonMoveQueue,
                                                seasons,
                                                favoriteRequester,
                                                seasonListState,
                                                seasonRequesters,
                                                index,
                                                -1
                                            )
                                        },
                                        onRight = {
                                            moveSeason(
                                                seasonMoveQueue,
                                                seasons,
                                                favoriteRequester,
                                                seasonListState,
                                                seasonRequesters,
                                                index,
                                                1
                                            )
                                        }
                                    ) { _ ->
                                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                            // The selected tab is drawn in white and bold; the
                                            // others are muted.
                                            UltraText(
                                                "TEMPORADA $season",
                                                color = if (isSelected) Color.White else UltraColors.muted,
                                                size = 11,
                                                strong = isSelected,
                                                maxLines = 1
                                            )
                                        }
                                    }
                                }
                            }

                            Spacer(Modifier.height(8.dp))

                            // ── Lista de episódios ────────────────────────────────────
                            LazyColumn(modifier = Modifier.fillMaxSize(), state = episodeListState) {
                                // The composite key joins the series, season, episode number and
                                // id, so rows stay distinct even when two episodes share a number.
                                itemsIndexed(
                                    items = visibleEpisodes,
                                    key = { _, episode -> "${episode.seriesId}:${episode.seasonNumber}:${episode.episodeNumber}:${episode.id}" }
                                ) { index, episode ->
                                    val resumePosition = progress[episode.key]?.positionMs ?: 0L
                                    // Episode row. Its focus reports its index through
                                    // onEpisodeFocused. Left goes to Favorite from the first row
                                    // and to Back from the others, right is blocked, and up and
                                    // down step through moveEpisode.
                                    TvFocusableBox(
                                        onClick = { onEpisode(episode, resumePosition) },
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(episodeRowHeight)
                                            .padding(bottom = 6.dp)
                                            .onFocusChanged { if (it.hasFocus) onEpisodeFocused(index) },
                                        shape = 9.dp,
                                        focusRequester = episodeRequesters[index],
                                        nextFocusLeft = if (index == 0) favoriteRequester else closeRequester,
                                        nextFocusRight = FocusRequester.Cancel,
                                        nextFocusUp = selectedSeasonRequester,
                                        onUp = {
                                            moveEpisode(
                                                moveQueue,
                                                visibleEpisodes,
                                                seasonRequesters,
                                                selectedSeason,
                                                seasons,
                                                episodeListState,
                                                episodeRequesters,
                                                index,
                                                -1
                                            )
                                        },
                                        onDown = {
                                            moveEpisode(
                                                moveQueue,
                                                visibleEpisodes,
                                                seasonRequesters,
                                                selectedSeason,
                                                seasons,
                                                episodeListState,
                                                episodeRequesters,
                                                index,
                                                1
                                            )
                                        }
                                    ) { _ ->
                                        Column(
                                            modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp),
                                            verticalArrangement = Arrangement.Center
                                        ) {
                                            // Shown as for example "E5  Title", on one line.
                                            UltraText(
                                                "E${episode.episodeNumber}  ${episode.title}",
                                                size = 12,
                                                strong = true,
                                                maxLines = 1
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Move o foco entre episódios; acima do primeiro, volta para a temporada selecionada. */
private fun moveEpisode(
    moveQueue: DpadFocusQueue,
    visibleEpisodes: List<SeriesEpisodeEntity>,
    seasonRequesters: Map<Int, FocusRequester>,
    selectedSeason: Int,
    seasons: List<Int>,
    episodeListState: LazyListState,
    episodeRequesters: List<FocusRequester>,
    index: Int,
    delta: Int
): Boolean {
    // The step starts from the index the queue reports for this row, not only from the row's own
    // index. A season tab passes -1 with a step of +1, so a move from above the list targets index
    // 0.
    val target = moveQueue.currentIndex(index) + delta
    when {
        // Moves within the list go through the queue, which reveals the row and focuses its
        // requester.
        target in visibleEpisodes.indices -> moveQueue.moveTo(target) { i ->
            DpadNavigation.focusListItem(episodeListState, i, episodeRequesters[i])
        }
        // Moving up from the first row drops any queued moves and returns focus to the selected
        // season tab, or to the first tab when the selected season has none.
        target < 0 -> {
            moveQueue.cancel()
            val requester = seasonRequesters[selectedSeason]
                ?: seasons.firstOrNull()?.let { seasonRequesters[it] }
            requester?.requestFocus()
        }
    }
    // Every branch reports the key as handled. A move past the last episode matches no case, so
    // focus stays where it is.
    return true
}

/** Move o foco entre temporadas; à esquerda da primeira, vai para o botão de favorito. */
private fun moveSeason(
    seasonMoveQueue: DpadFocusQueue,
    seasons: List<Int>,
    favoriteRequester: FocusRequester,
    seasonListState: LazyListState,
    seasonRequesters: Map<Int, FocusRequester>,
    index: Int,
    delta: Int
): Boolean {
    // The target comes from the season queue's current index plus the step, so quick repeated
    // presses continue from the queued position.
    val target = seasonMoveQueue.currentIndex(index) + delta
    when {
        // The season number at the target position picks the requester. If the map has no entry
        // for it, null is passed on.
        target in seasons.indices -> seasonMoveQueue.moveTo(target) { pos ->
            DpadNavigation.focusListItem(seasonListState, pos, seasonRequesters[seasons[pos]])
        }
        // Moving left from the first tab cancels pending season moves and focuses the favorite
        // button. Moving right past the last tab does nothing, yet the key is still reported as
        // handled.
        target < 0 -> { seasonMoveQueue.cancel(); favoriteRequester.requestFocus() }
    }
    return true
}
