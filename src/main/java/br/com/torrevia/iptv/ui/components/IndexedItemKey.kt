/*
 * Adapts a key function that takes index and item to an index-only lookup.
 */
package br.com.torrevia.iptv.ui.components

private class IndexedItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
