package br.com.torrevia.iptv.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

// This excerpt of the live-guide screen builds the body of the guide: a side panel
// holding the title row, the search field, the category strip and the channel list.
// Members used here but declared elsewhere in the class:
//   fun PlayerIcon(icon: String, label: String, onClick: () -> Unit)
//   fun categoryRow(categories: Map<String, List<Channel>>, categoryState: MutableState<String?>, scope: LazyListScope)
//   fun channelColumn(rows: List<Channel>, current: String?, select: (Channel) -> Unit, epg: (Channel) -> Unit, scope: LazyListScope)
@Composable
@Suppress("FunctionName")
internal fun LiveGuideContent(
    categories: Map<String, List<Channel>>,
    rows: List<Channel>,
    current: String?,
    select: (Channel) -> Unit,
    epg: (Channel) -> Unit,
    close: () -> Unit,
    queryState: MutableState<String>,
    categoryState: MutableState<String?>,
) {
    Box(Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.CenterEnd) {
        // Clipping comes before background so the fill gets the rounded corners, and padding comes
        // after so it insets the content, not the fill.
        Column(
            Modifier.widthIn(max = 440.dp).fillMaxWidth().fillMaxHeight().clip(RoundedCornerShape(14.dp)).background(base).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The weighted title pushes the close icon to the row's end.
            Row(verticalAlignment = Alignment.CenterVertically) { Txt("Grade de canais", 20, true, modifier = Modifier.weight(1f)); PlayerIcon("close", "Fechar grade", close) }
            Input("Buscar canal", queryState.value, { queryState.value = it })
            // Keyed on categories alone, so the lambda keeps the categoryState instance it first
            // captured until the map changes.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), content = remember<LazyListScope.() -> Unit>(categories) { { categoryRow(categories, categoryState, this) } })
            // Only a change in rows, current, select or epg rebuilds the list content; a new
            // select or epg instance on every recomposition rebuilds it each time. The weight lets
            // the list take the height left under the fixed rows.
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp), content = remember<LazyListScope.() -> Unit>(rows, current, select, epg) { { channelColumn(rows,
                current,
                select,
                epg,
                this) } }
            )
        }
    }
}
