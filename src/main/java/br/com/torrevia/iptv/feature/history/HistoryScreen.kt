/*
 * Shows the watch history as a list, with a button that clears it. HistoryScreen collects
 * catalog.history(100) into state and renders either an empty message or one row per entry. A
 * pressed row is handed to onResume. Clearing runs in a coroutine tied to this screen, and the
 * header and list both redraw from whatever the flow emits next.
 */
package br.com.torrevia.iptv.feature.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

import kotlinx.coroutines.launch

/**
 * The HISTORY route: what was watched, newest first ([CatalogRepository.history]), and
 * "LIMPAR HISTÓRICO" ([CatalogRepository.clearHistory]). An entry resumes through [onResume],
 * as the home screen's "Continuar assistindo" cards do.
 */
@Composable
fun HistoryScreen(
    catalog: CatalogRepository,
    onResume: (WatchProgressEntity) -> Unit,
) {
    // remember(catalog) keeps the same flow across recompositions, so collectAsState does not
    // resubscribe each time. The empty initial value means the empty message shows until the first
    // emission.
    val history by remember(catalog) { catalog.history(100) }.collectAsState(initial = emptyList())
    // This scope belongs to the composition, so a clear that is still running is cancelled if the
    // screen leaves.
    val scope = rememberCoroutineScope()

    Column(
        Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            UltraText("HISTÓRICO", Modifier.weight(1f), size = 22, bold = true)
            // The button appears only when there is something to clear. Once the flow emits an
            // empty list after clearHistory, it disappears along with the rows.
            if (history.isNotEmpty()) {
                TvFocusableBox(
                    onClick = { scope.launch { catalog.clearHistory() } },
                    modifier = Modifier.width(160.dp).height(38.dp),
                    content = ComposableSingletonsHistoryScreen.clearHistoryButton,
                )
            }
        }
        if (history.isEmpty()) {
            Box(Modifier.fillMaxWidth().padding(top = 24.dp)) {
                // Called directly with this Box's scope and false for the focus flag, because the
                // message sits in no focusable box.
                ComposableSingletonsHistoryScreen.emptyHistoryMessage(this, false)
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // contentKey keeps each row's identity and focus stable as entries move.
                // LazyColumn rejects duplicate keys, so two entries with one contentKey would fail
                // here.
                items(history, key = { it.contentKey }) { entry ->
                    TvFocusableBox(
                        onClick = { onResume(entry) },
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        padding = PaddingValues(horizontal = 16.dp),
                    ) {
                        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center) {
                            // The series title wins when present, otherwise the entry's own title,
                            // so episodes group under their show's name.
                            UltraText(entry.seriesTitle.ifBlank { entry.title }, size = 15, bold = true, maxLines = 1)
                            // Only entries typed "episode" get the second line. With season 1,
                            // episode 3 it reads "T1 · E3" followed by the episode title.
                            if (entry.contentType == "episode") {
                                UltraText(
                                    text = "T${entry.seasonNumber} · E${entry.episodeNumber}  ${entry.title}",
                                    size = 12,
                                    color = UltraColors.muted,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
