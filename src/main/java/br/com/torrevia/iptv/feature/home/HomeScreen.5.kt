package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.ui.components.UltraText

// Recent-titles row: a titled, horizontally scrolling list of catalog items.
// Renders nothing when there are no items.
@Composable
private fun RecentHomeRow(
    title: String,
    items: List<CatalogItemEntity>,
    requesters: List<FocusRequester>,
    listState: LazyListState,
    focusUp: FocusRequester,
    focusDown: FocusRequester,
    covers: Map<String, String>,
    cardWidth: Dp,
    rowHeight: Dp,
    modifier: Modifier,
    onDpadUp: () -> Boolean,
    onDpadDown: () -> Boolean,
    onClick: (CatalogItemEntity) -> Unit,
) {
    if (items.isEmpty()) return

    // The caller's modifier is chained after the full-width, padding and fixed-height modifiers,
    // so it applies inside the horizontal padding and within rowHeight.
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
        // The scroll state comes from the caller, so the row's position survives recomposition and
        // can be driven from outside.
        LazyRow(
            state = listState,
            contentPadding = PaddingValues(vertical = hd(4f)),
            horizontalArrangement = Arrangement.spacedBy(hd(12f)),
        ) {
            // Items are keyed by item.key so focus and scroll position follow each item when the
            // list changes; LazyRow throws if two items share a key.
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
