/*
 * Runs the football screen: a day picker with that day's games, a game view with channel tiles and
 * events, a line-up view, and a mini player beside them. FootballScreen loads the home data once,
 * derives the game list for the chosen date, and switches its left column on two states, openMatch
 * and showLineups. Pressing a channel stores the channel key and starts live playback. The mini
 * player is shown only while the player manager's current item has that key, and the same key
 * holder goes to PlayerStopOnDispose. The smaller functions map feed event types, positions,
 * statuses and initials to Portuguese labels, colours and badges.
 */
package br.com.torrevia.iptv.feature.football

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.network.FootballLineupPlayerDto
import br.com.torrevia.iptv.core.network.FootballMatchDto
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.core.provisioning.StreamUrlFactory
import br.com.torrevia.iptv.data.football.FootballChannelOption
import br.com.torrevia.iptv.data.football.FootballHomeUi
import br.com.torrevia.iptv.data.football.FootballMatchDetailUi
import br.com.torrevia.iptv.data.football.FootballMatchUi
import br.com.torrevia.iptv.data.football.FootballRepository
import br.com.torrevia.iptv.mobile.MobileFootballPolicy
import br.com.torrevia.iptv.ui.components.PlayerPane
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

/**
 * The FOOTBALL route: the games of the chosen day that a catalog channel shows
 * ([sortGamesPanelMatches] over [FootballRepository.home]); a game's summary ([fetchSummary]) and
 * line-ups ([fetchLineups]); its channels ([ChannelTile]), which play in a mini player through
 * [PlayerManager.playLive]. The mini player opens [onOpenFullscreen]; leaving the screen stops
 * what it started ([PlayerStopOnDispose]).
 */
@Composable
fun FootballScreen(
    repository: FootballRepository,
    playerManager: PlayerManager,
    provisioning: IptvProvisioning,
    onOpenFullscreen: () -> Unit,
) {
    // Captured here because ChannelTile needs a Context and is built further down, outside any
    // composable read.
    val context = LocalContext.current
    // Loads once per repository with no forced refresh. A failed load becomes null, which is
    // indistinguishable from still loading, so the screen just shows no days and no message.
    val home by produceState<FootballHomeUi?>(null, repository) {
        value = repository.home(forceRefresh = false).getOrNull()
    }
    // Empty until home arrives, so no day buttons render during loading.
    val days = home?.days.orEmpty()
    // Empty means nothing picked yet; pressing a day button stores its date, which then wins over
    // the default.
    var selectedDate by remember { mutableStateOf("") }
    // Effective date: the picked date, or else the first day's date. With days [d1, d2] it is d1
    // until the second button is pressed, then d2; with no days it stays blank.
    val date = selectedDate.ifBlank { days.firstOrNull()?.date.orEmpty() }
    // Starts as an empty list, and its producer restarts whenever home or the effective date
    // changes, so switching day recomputes the games.
    val matches by produceState(emptyList<FootballMatchUi>(), home, date) { sortGamesPanelMatches(home, date) }
    // openMatch null shows the day list; with a game open, showLineups chooses the line-up view
    // over the summary. Opening a game resets showLineups, so a game always opens on its summary.
    var openMatch by remember { mutableStateOf<FootballMatchUi?>(null) }
    var showLineups by remember { mutableStateOf(false) }

    // Key of the channel this screen started. It is compared with the player's current item before
    // showing the mini player and is passed to PlayerStopOnDispose, so only playback begun here is
    // involved.
    val footballPlayerKey = remember { mutableStateOf<String?>(null) }
    // Reset to false before each playLive; PlayerPane reads it, and the state object is handed to
    // finishMiniPlayerSetup once a key is set.
    val miniPlayerVideoEnabled = remember { mutableStateOf(false) }
    // The effect below acts only on a true value and then clears it, so each later true is a fresh
    // change that runs the effect again.
    val restoreFullscreenFocus = remember { mutableStateOf(false) }
    val miniPlayerRequester = remember { FocusRequester() }
    // Collected so the mini player hides as soon as another item becomes current.
    val current by playerManager.current.collectAsState()
    DisposableEffect(playerManager) { PlayerStopOnDispose(playerManager, footballPlayerKey) }
    // Keyed on the stored key: it runs again only when a different channel is stored. Pressing the
    // same channel twice keeps the key, so it does not rerun.
    LaunchedEffect(footballPlayerKey.value) {
        if (footballPlayerKey.value != null) finishMiniPlayerSetup(miniPlayerVideoEnabled, restoreFullscreenFocus)
    }
    LaunchedEffect(restoreFullscreenFocus.value) {
        if (restoreFullscreenFocus.value) {
            // Wrapped in runCatching because requestFocus throws when the requester is not
            // attached, for example when the mini player box is not composed at that moment.
            runCatching { miniPlayerRequester.requestFocus() }
            restoreFullscreenFocus.value = false
        }
    }
    // A blank URL skips everything, leaving state and playback as they were.
    val playChannel: (FootballChannelOption) -> Unit = { option ->
        val url = StreamUrlFactory.forItem(provisioning, option.channel)
        if (url.isNotBlank()) {
            // Video is switched off and the key stored before playLive. The mini player that
            // appears for the new key therefore starts without video output, and the key is
            // already in place when the current item changes.
            miniPlayerVideoEnabled.value = false
            footballPlayerKey.value = option.channel.key
            playerManager.playLive(
                PlaybackTarget(
                    key = option.channel.key,
                    title = option.channel.title,
                    url = url,
                    type = "live",
                    contentId = option.channel.id,
                    categoryId = option.channel.categoryId,
                    poster = option.channel.poster,
                    containerExt = option.channel.containerExt,
                )
            )
        }
    }

    // The list column takes whatever width the 360 dp mini player leaves, or all of it when no
    // player is shown.
    Row(Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 24.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Copied to a local val so the branches can smart-cast it. The when tests null first,
            // so showLineups matters only while a game is open.
            val match = openMatch
            when {
                match == null -> {
                    UltraText("FUTEBOL", size = 22, bold = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Index 0 is labelled HOJE and every later index AMANHÃ. The red button is
                        // the one whose date equals the effective date, including the default
                        // first day.
                        days.forEachIndexed { index, day ->
                            TvFocusableBox(
                                onClick = { selectedDate = day.date },
                                modifier = Modifier.height(36.dp).width(110.dp),
                                background = if (day.date == date) UltraColors.red else UltraColors.surface,
                            ) {
                                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                    UltraText(if (index == 0) "HOJE" else "AMANHÃ", size = 11, bold = true)
                                }
                            }
                        }
                    }
                    // Requires home to be loaded, so the no-games text never appears while loading
                    // or after a failed load.
                    if (home != null && matches.isEmpty()) {
                        UltraText("Nenhum jogo com canal neste dia.", size = 13, color = UltraColors.muted)
                    }
                    matches.forEach { row ->
                        TvFocusableBox(
                            onClick = { openMatch = row; showLineups = false },
                            modifier = Modifier.fillMaxWidth().height(54.dp),
                            padding = PaddingValues(horizontal = 14.dp),
                        ) {
                            Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                                // take(5) keeps the first five characters; a time of "20:30:00"
                                // shows as "20:30".
                                UltraText(row.match.time.take(5), Modifier.width(64.dp), size = 14, bold = true)
                                UltraText("${row.match.home.name} x ${row.match.away.name}", Modifier.weight(1f), size = 14, bold = true, maxLines = 1)
                                UltraText(row.match.statusLabel, size = 11, color = UltraColors.muted)
                            }
                        }
                    }
                }
                showLineups -> {
                    // Keyed on the match id, so it fetches on entering this view and again for
                    // another game. Null means the fetch has not finished.
                    val lineups by produceState<Result<FootballMatchDetailUi>?>(null, match.match.id) {
                        value = fetchLineups(repository, match.match.id)
                    }
                    TvFocusableBox(
                        onClick = { showLineups = false },
                        modifier = Modifier.height(32.dp).width(90.dp),
                        content = `ComposableSingletons$FootballScreenKt`.lineupsBackLabel,
                    )
                    UltraText("ESCALAÇÕES", size = 18, bold = true)
                    val detail = lineups?.getOrNull()
                    // Message order: the fetch's exception message, then the detail's non-blank
                    // message, then "Carregando...". A successful fetch with no line-ups and a
                    // blank message therefore keeps showing "Carregando...".
                    if (detail == null || detail.lineups.isEmpty()) {
                        UltraText(
                            text = lineups?.exceptionOrNull()?.message ?: detail?.message?.ifBlank { null } ?: "Carregando...",
                            size = 13,
                            color = UltraColors.muted,
                        )
                    }
                    // For each team in the detail's order, starters come first, then substitutes,
                    // all in one run.
                    detail?.lineups.orEmpty().forEach { lineup ->
                        UltraText(lineup.team.name, size = 14, bold = true)
                        (lineup.startXi + lineup.substitutes).forEach { player ->
                            `ComposableSingletons$FootballScreenKt`.lineupPlayerRow(player)
                        }
                    }
                }
                else -> {
                    // Same pattern as the line-ups: keyed on the match id, null until the summary
                    // fetch completes, and refetched when another game opens.
                    val summary by produceState<Result<FootballMatchDetailUi>?>(null, match.match.id) {
                        value = fetchSummary(repository, match.match.id)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        TvFocusableBox(
                            onClick = { openMatch = null },
                            modifier = Modifier.height(32.dp).width(90.dp),
                            content = `ComposableSingletons$FootballScreenKt`.matchBackLabel,
                        )
                        TvFocusableBox(
                            onClick = { showLineups = true },
                            modifier = Modifier.height(32.dp).width(130.dp),
                        ) {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                UltraText("ESCALAÇÕES", size = 8, bold = true)
                            }
                        }
                    }
                    UltraText("${match.match.home.name} x ${match.match.away.name}", size = 18, bold = true)
                    UltraText("${match.match.league.name} • ${match.match.time.take(5)}", size = 12, color = UltraColors.muted)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The tiles follow the order of match.channels; a game with no channels
                        // shows an empty row.
                        match.channels.forEach { option ->
                            val tile = remember(option) { ChannelTile(option, context) }
                            TvFocusableBox(
                                onClick = PlayChannelAction(playChannel, option),
                                modifier = Modifier.size(110.dp),
                            ) { focused -> tile(this, focused) }
                        }
                    }
                    val detail = summary?.getOrNull()
                    // The summary text shows only when non-blank; a null detail skips it.
                    if (detail?.summary?.isNotBlank() == true) UltraText(detail.summary, size = 13)
                    // Uses the same message order as the line-up view: error message, then the
                    // detail's non-blank message, then "Carregando..." while nothing has arrived.
                    if (detail == null || detail.events.isEmpty()) {
                        UltraText(
                            text = summary?.exceptionOrNull()?.message ?: detail?.message?.ifBlank { null } ?: "Carregando...",
                            size = 13,
                            color = UltraColors.muted,
                        )
                    }
                    detail?.events.orEmpty().forEach { event ->
                        `ComposableSingletons$FootballScreenKt`.matchEventRow(event)
                    }
                }
            }
        }
        // Both checks are needed: a key must have been stored here, and the player must still hold
        // that key. Playback started elsewhere, or a press with a blank URL, shows no box.
        if (footballPlayerKey.value != null && current?.key == footballPlayerKey.value) {
            TvFocusableBox(
                onClick = onOpenFullscreen,
                modifier = Modifier.width(360.dp).height(203.dp),
                requester = miniPlayerRequester,
                background = Color.Black,
            ) {
                // Video output follows miniPlayerVideoEnabled, which playChannel sets to false
                // before each new channel.
                PlayerPane(playerManager.player, Modifier.fillMaxSize(), videoOutputEnabled = miniPlayerVideoEnabled.value)
            }
        }
    }
}

/**
 * A focusable row of the summary and line-up lists, so the D-pad can walk and scroll them;
 * [content] is laid out in a Row.
 */
@Composable
internal fun FootballFocusRow(
    container: Color,
    contentPadding: PaddingValues = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
    spacing: Dp = 10.dp,
    content: @Composable RowScope.() -> Unit,
) {
    // onFocusChanged sits before focusable so it sees this row's own focus. The flag only switches
    // the border between red and transparent.
    var focused by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .background(container, RoundedCornerShape(8.dp))
            .border(1.dp, if (focused) UltraColors.red else Color.Transparent, RoundedCornerShape(8.dp))
            .padding(contentPadding),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** The player's initials in a round badge of [size] (the feeds send no photo). */
@Composable
internal fun PlayerHeadshot(player: FootballLineupPlayerDto, size: Dp) {
    // The badge shows up to two initials, one from each of the first two non-blank words. "Lionel
    // Andrés Messi" gives "LA", a one-word name gives one letter, and a blank name leaves the
    // circle empty.
    Box(Modifier.size(size).background(Color(0xFF3A3F48), CircleShape), contentAlignment = Alignment.Center) {
        UltraText(
            text = player.name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() },
            size = 10,
            color = UltraColors.muted,
            bold = true,
        )
    }
}

/** The event name in Portuguese, from the feed's type ("Goal", "Card", "subst", "Var") and detail. */
internal fun eventTypePt(type: String, detail: String): String = when (type.lowercase()) {
    "goal" -> when (detail.lowercase()) {
        "own goal" -> "GOL CONTRA"
        "penalty" -> "GOL DE PÊNALTI"
        "missed penalty" -> "PÊNALTI PERDIDO"
        else -> "GOL"
    }
    "card" -> if (detail.lowercase().contains("yellow") && !detail.lowercase().contains("second")) "CARTÃO AMARELO" else "CARTÃO VERMELHO"
    "subst" -> "SUBSTITUIÇÃO"
    "var" -> "VAR"
    else -> type.uppercase()
}

/** Green for goals, amber for yellow cards, red for red cards, grey for the rest. */
internal fun eventColor(type: String, detail: String): Color = when (eventTypePt(type, detail)) {
    "GOL", "GOL CONTRA", "GOL DE PÊNALTI" -> Color(0xFF55DF8B)
    "CARTÃO AMARELO" -> Color(0xFFFFC35C)
    "CARTÃO VERMELHO" -> UltraColors.red
    else -> UltraColors.muted
}

/** The feed's position letter (G, D, M, F) in Portuguese; other values as sent. */
internal fun positionPt(position: String): String = when (position.trim().uppercase()) {
    "G" -> "Goleiro"
    "D" -> "Defensor"
    "M" -> "Meio-campo"
    "F" -> "Atacante"
    else -> position
}

/** Whether a match has ended, by its status or its status code (FT, AET, PEN). */
internal fun isFinished(status: String, statusCode: String): Boolean =
    status.lowercase() == "finished" || statusCode.uppercase() in setOf("FT", "AET", "PEN")

/** The kickoff in epoch ms, 0 when unknown. */
internal fun matchKickoff(match: FootballMatchDto): Long = MobileFootballPolicy.kickoff(match)
