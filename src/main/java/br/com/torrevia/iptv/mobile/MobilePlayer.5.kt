package br.com.torrevia.iptv.mobile

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import br.com.torrevia.iptv.core.database.CatalogItemEntity

// Helpers used by the live guide: the search text handler, the category row and the channel list.

// Stores the typed search text in the query state.
private fun queryChipsUpdate(queryState: MutableState<String>): (String) -> Unit = { queryState.value = it }

// "Todos" clears the category filter; an empty category means no filter.
private fun LazyListScope.categoryRow(categories: Map<String, String>, categoryState: MutableState<String>) {
    // A whitespace-only category also counts as no filter here.
    item { Action("Todos", selected = categoryState.value.isBlank(), onClick = remember { { categoryState.value = "" } }) }
    val entries = categories.entries.toList()
    // Map keys are unique, so category ids never collide as item keys.
    items(entries, key = { it.key }) { (id, name) ->
        Action(name, selected = categoryState.value == id) { categoryState.value = id }
    }
}

private fun LazyListScope.catalogList(rows: List<CatalogItemEntity>, current: String, select: (CatalogItemEntity) -> Unit, epg: (CatalogItemEntity) -> Unit) {
    // Lazy list keys must be unique, so two rows sharing a key cannot both be shown; the highlight
    // uses the same key.
    items(rows, key = { it.key }) { item -> CatalogRow(item, selected = current == item.key, onClick = { select(item) }, onLongClick = { epg(item) }) }
    if (rows.isEmpty()) item { EmptyState() }
}
