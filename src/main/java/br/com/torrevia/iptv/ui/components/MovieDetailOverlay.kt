/*
 * Shows a full-screen TV detail view for one catalog item. Fetched details are merged over the
 * item's own fields, and the view draws a backdrop with two gradient layers. On the left are the
 * poster and the play, favourite and back buttons; on the right are a text panel and a row of
 * related posters. Focus cannot leave the overlay, and it goes to the play button two frames after
 * each new item. Each action button records itself in a shared state when focus leaves it, and the
 * related cards read that state so Up returns to that button.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.ui.theme.UltraColors
import coil.compose.AsyncImage

/**
 * Fields from details win only when they are non-blank, so a partly loaded details object still
 * shows catalog values. The loading flag only changes the empty-synopsis text.
 */
@Composable
fun MovieDetailOverlay(
    item: CatalogItemEntity,
    details: MovieDetails?,
    progress: WatchProgressEntity?,
    loading: Boolean,
    related: List<CatalogItemEntity> = emptyList(),
    favorite: Boolean = false,
    topNavRequester: FocusRequester? = null,
    contentEntryRequester: FocusRequester? = null,
    onPlay: (startMs: Long) -> Unit,
    onToggleFavorite: () -> Unit = {},
    onRelated: (CatalogItemEntity) -> Unit = {},
    onClose: () -> Unit
) {
    // For example, details with a blank title show item.title, and null details show item.title
    // too.
    val title = details?.title?.takeIf { it.isNotBlank() } ?: item.title
    val poster = details?.poster?.takeIf { it.isNotBlank() } ?: item.poster
    // Falls back to the item's backdrop when details are null or carry a blank one.
    val backdrop = details?.backdrop?.takeIf { it.isNotBlank() } ?: item.backdrop
    val rating = details?.rating?.takeIf { it.isNotBlank() } ?: item.rating
    // Plot, cast and director become an empty string when details are null, and the blank checks
    // further down then hide their sections.
    val plot = details?.plot.orEmpty()
    val cast = details?.cast.orEmpty()
    val director = details?.director.orEmpty()
    // Year falls back to item.releaseYear only when that is non-blank; otherwise it is null and
    // listOfNotNull drops it from meta.
    val year = details?.year?.takeIf { it.isNotBlank() } ?: item.releaseYear.takeIf { it.isNotBlank() }
    val duration = details?.duration?.takeIf { it.isNotBlank() }
    val genre = details?.genre?.takeIf { it.isNotBlank() }
    // For example, year "2019", null duration and genre "Drama" give "2019 • Drama". When all
    // three are null the result is "", and the meta line is not drawn.
    val meta = listOfNotNull(year, duration, genre).joinToString(" • ")

    // These requesters are remembered per item.key, so showing another item creates fresh ones.
    // The local play requester is used only when the caller passes no contentEntryRequester.
    val localPlayRequester = remember(item.key) { FocusRequester() }
    val playRequester = contentEntryRequester ?: localPlayRequester
    val favoriteRequester = remember(item.key) { FocusRequester() }
    val backRequester = remember(item.key) { FocusRequester() }
    // Holds the action button focus most recently left. It starts at back for each new item and is
    // read by RelatedItem to pick its Up target.
    val actionReturnRequester = remember(item.key) { mutableStateOf(backRequester) }
    // Requesters are rebuilt only when the list of keys changes, so an equal list across
    // recompositions keeps the same requesters. A key that appears twice gets a single entry.
    val relatedKeys = remember(related) { related.map { it.key } }
    val relatedRequesters = remember(relatedKeys) {
        relatedKeys.associateWith { FocusRequester() }
    }
    // This is null when related is empty, which turns Down from every action button into a
    // cancelled move.
    val firstRelatedRequester = related.firstOrNull()?.let { relatedRequesters[it.key] }

    // Camada cinematográfica full-screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            // Impede que o foco saia do overlay.
            .focusProperties { onExit = { cancelFocusChange() } }
            .focusGroup()
            .background(Color(0xFF02050E)),
        contentAlignment = Alignment.TopStart
    ) {
        // With a blank backdrop no image is loaded and the solid background fill shows through.
        if (backdrop.isNotBlank()) {
            AsyncImage(
                model = backdrop,
                contentDescription = title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        // Gradiente horizontal que esmaece à direita.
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
        // The three colour stops sit at 0, 0.5 and 1, so the top half stays clear and the
        // darkening starts halfway down.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    listOf(Color.Transparent, Color.Transparent, Color(0xE802050E))
                )
            )
        )

        // Gives maxWidth and maxHeight, which every size below is scaled and clamped from.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Launched from this content, which BoxWithConstraints composes only when it is
            // measured, so the play button below is attached before its requester is asked.
            LaunchedEffect(item.key) {
                // Aguarda dois frames antes de pedir o foco inicial.
                withFrameNanos { }
                withFrameNanos { }
                // runCatching absorbs a failed focus request, for example an unattached requester,
                // so the overlay still opens without initial focus.
                runCatching { playRequester.requestFocus() }
            }

            // For example, a width of 960dp gives 28.8dp, while 1920dp gives 57.6dp, which is
            // clamped to 40dp.
            val safeX = (maxWidth * 0.03f).coerceIn(22.dp, 40.dp)
            val safeY = (maxHeight * 0.035f).coerceIn(18.dp, 30.dp)
            // At 960dp wide, sideWidth is 211.2dp, posterWidth 181.2dp, posterHeight about
            // 244.6dp, actionWidth about 156.3dp and backWidth about 120.4dp.
            val sideWidth = (maxWidth * 0.22f).coerceIn(190.dp, 250.dp)
            val posterWidth = (sideWidth - 30.dp).coerceIn(160.dp, 205.dp)
            val posterHeight = (posterWidth * 1.35f).coerceIn(216.dp, 277.dp)
            val actionWidth = (sideWidth * 0.74f).coerceIn(150.dp, 180.dp)
            val backWidth = (sideWidth * 0.57f).coerceIn(118.dp, 140.dp)
            val contentGap = (maxWidth * 0.022f).coerceIn(18.dp, 28.dp)
            // At 960dp wide, each related card is 100.8dp wide.
            val relatedCardWidth = (maxWidth * 0.105f).coerceIn(92.dp, 122.dp)
            // Below 560dp of height, for example 540dp, the synopsis is limited to 5 lines and the
            // cast to 2.
            val compactHeight = maxHeight < 560.dp
            val synopsisLines = if (compactHeight) 5 else 8
            val infoLines = if (compactHeight) 2 else 3

            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = safeX, vertical = safeY)
            ) {
                Column(
                    modifier = Modifier
                        .width(sideWidth)
                        .fillMaxHeight()
                ) {
                    AsyncImage(
                        model = poster,
                        contentDescription = title,
                        modifier = Modifier.width(posterWidth).height(posterHeight),
                        contentScale = ContentScale.Fit
                    )

                    Spacer(Modifier.height(12.dp))

                    // A resume position is used only when progress exists, is not completed and is
                    // past 10 seconds. For example, 9_000 gives 0, so playback starts over and the
                    // label reads ASSISTIR; 125_000 gives "CONTINUAR 02:05".
                    val resumeMs = progress?.takeIf { !it.completed && it.positionMs > 10_000L }?.positionMs ?: 0L
                    // Up is cancelled, Down goes to the first related card, Left goes to the top
                    // navigation only when a requester was supplied, and Right goes to favourite.
                    TvFocusableBox(
                        onClick = { onPlay(resumeMs) },
                        modifier = Modifier.width(actionWidth).height(46.dp),
                        shape = 9.dp,
                        focusedBg = UltraColors.red,
                        focusedTextColor = Color.White,
                        requester = playRequester,
                        focusUp = FocusRequester.Cancel,
                        focusDown = firstRelatedRequester ?: FocusRequester.Cancel,
                        focusLeft = topNavRequester ?: FocusRequester.Cancel,
                        focusRight = favoriteRequester,
                        onRecordExitFocus = { writeActionReturnRequester(actionReturnRequester, playRequester) }
                    ) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            UltraText(
                                if (resumeMs > 0) "▶  CONTINUAR ${formatClock(resumeMs)}" else "▶  ASSISTIR",
                                size = 10,
                                accent = true,
                                lines = 1
                            )
                        }
                    }

                    Spacer(Modifier.height(8.dp))

                    // Sits between play and back horizontally. Its label only mirrors the favorite
                    // flag; toggling it is left to the caller.
                    TvFocusableBox(
                        onClick = onToggleFavorite,
                        modifier = Modifier.width(actionWidth).height(44.dp),
                        shape = 9.dp,
                        focusedBg = Color(0xB2181B24),
                        focusedTextColor = Color.White,
                        requester = favoriteRequester,
                        focusUp = FocusRequester.Cancel,
                        focusDown = firstRelatedRequester ?: FocusRequester.Cancel,
                        focusLeft = playRequester,
                        focusRight = backRequester,
                        onRecordExitFocus = { writeActionReturnRequester(actionReturnRequester, favoriteRequester) }
                    ) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            UltraText(if (favorite) "★ FAVORITO" else "☆ FAVORITO", size = 10, accent = true)
                        }
                    }

                    Spacer(Modifier.height(8.dp))

                    // The rightmost action: Right is cancelled so focus cannot move past it.
                    TvFocusableBox(
                        onClick = onClose,
                        modifier = Modifier.width(backWidth).height(42.dp),
                        shape = 9.dp,
                        focusedBg = Color(0xB2181B24),
                        focusedTextColor = Color.White,
                        requester = backRequester,
                        focusUp = FocusRequester.Cancel,
                        focusDown = firstRelatedRequester ?: FocusRequester.Cancel,
                        focusLeft = favoriteRequester,
                        focusRight = FocusRequester.Cancel,
                        onRecordExitFocus = { writeActionReturnRequester(actionReturnRequester, backRequester) }
                    ) {
                        MovieDetailBackLabel()
                    }
                }

                Spacer(Modifier.width(contentGap))

                // weight(1f) gives this column all the width left after the side column and the
                // gap.
                Column(
                    modifier = Modifier
                        .fillMaxHeight()
                        .weight(1f)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0x7211141C))
                            .padding(horizontal = 16.dp, vertical = 12.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                UltraText(title, size = 22, accent = true, lines = 2)
                                if (meta.isNotBlank()) {
                                    Spacer(Modifier.height(3.dp))
                                    UltraText(meta, size = 10, color = UltraColors.muted, lines = 2)
                                }
                            }
                            Spacer(Modifier.width(12.dp))
                            // Gets the merged rating, which may still be blank when neither source
                            // has one.
                            ImdbRatingBadge(rating)
                        }

                        Spacer(Modifier.height(10.dp))
                        UltraText("Sinopse", size = 11, accent = true)
                        Spacer(Modifier.height(3.dp))
                        // A blank plot shows a loading message while loading is true, and
                        // otherwise a "not provided" message.
                        UltraText(
                            plot.ifBlank {
                                if (loading) "Carregando informações do conteúdo..."
                                else "Sinopse não informada pelo provedor."
                            },
                            size = 10,
                            color = Color(0xFFE7EBF4),
                            lines = synopsisLines
                        )

                        // The spacer and lines appear only when at least one of director or cast
                        // has text, and each line is checked on its own.
                        if (director.isNotBlank() || cast.isNotBlank()) {
                            Spacer(Modifier.height(9.dp))
                            if (director.isNotBlank()) UltraText("Direção: $director", size = 9, color = UltraColors.muted, lines = 1)
                            if (cast.isNotBlank()) UltraText("Elenco: $cast", size = 9, color = UltraColors.muted, lines = infoLines)
                        }
                    }

                    // With no related items, neither the heading nor the row is composed, matching
                    // the cancelled Down moves on the buttons.
                    if (related.isNotEmpty()) {
                        Spacer(Modifier.height(18.dp))
                        UltraText("MAIS COMO ESTE", size = 12, color = UltraColors.muted, accent = true)
                        Spacer(Modifier.height(8.dp))
                        LazyRow(
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // Keying items by key keeps each card's identity, and its focus, when
                            // the list changes order.
                            itemsIndexed(related, key = { _, relatedItem -> relatedItem.key }) { index, relatedItem ->
                                RelatedItem(
                                    index = index,
                                    item = relatedItem,
                                    related = related,
                                    playRequester = playRequester,
                                    favoriteRequester = favoriteRequester,
                                    backRequester = backRequester,
                                    relatedRequesters = relatedRequesters,
                                    cardWidth = relatedCardWidth,
                                    onRelated = onRelated,
                                    actionReturnRequester = actionReturnRequester
                                )
                            }
                        }
                    }

                    // Takes the leftover height so the panel and row stay at the top of the
                    // column.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/** The back button's label: the overlay's shared "VOLTAR" content. */
@Composable
private fun BoxScope.MovieDetailBackLabel() = ComposableSingletonsMovieDetailOverlayKt.backButtonContent(this, false)

/**
 * One poster of the "MAIS COMO ESTE" row. Left and right move along the row, and up returns to the
 * action button focus last left from (play, favourite or back).
 */
@Composable
private fun RelatedItem(
    index: Int,
    item: CatalogItemEntity,
    related: List<CatalogItemEntity>,
    playRequester: FocusRequester,
    favoriteRequester: FocusRequester,
    backRequester: FocusRequester,
    relatedRequesters: Map<String, FocusRequester>,
    cardWidth: Dp,
    onRelated: (CatalogItemEntity) -> Unit,
    actionReturnRequester: MutableState<FocusRequester>
) {
    // Uses the recorded button only if it is this overlay's play or favourite requester; any other
    // value, including the initial one, sends Up to back.
    val returnTarget = actionReturnRequester.value.takeIf { it == playRequester || it == favoriteRequester } ?: backRequester
    // Left and right link to neighbouring cards by index, so the first card's Left and the last
    // card's Right are cancelled. The requester is null if the map lacks this key.
    PosterCard(
        item = item,
        onClick = { onRelated(item) },
        modifier = Modifier.padding(end = 10.dp).width(cardWidth),
        requester = relatedRequesters[item.key],
        focusLeft = related.getOrNull(index - 1)?.let { relatedRequesters[it.key] } ?: FocusRequester.Cancel,
        focusRight = related.getOrNull(index + 1)?.let { relatedRequesters[it.key] } ?: FocusRequester.Cancel,
        focusUp = returnTarget,
        focusDown = FocusRequester.Cancel,
    )
}

/**
 * Writing this MutableState recomposes the related cards that read it, so their Up target follows
 * the last action button left.
 */
private fun writeActionReturnRequester(
    state: MutableState<FocusRequester>,
    requester: FocusRequester
) {
    state.value = requester
}

/**
 * Negative input is clamped to 0 and gives "00:00". For example, 3_725_000 ms is 3725 s and gives
 * "1:02:05", while 65_000 gives "01:05", with no hour part.
 */
fun formatClock(ms: Long): String {
    val total = (ms / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}
