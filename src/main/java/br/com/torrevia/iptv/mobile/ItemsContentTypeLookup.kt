/*
 * Turns an item-based content type function into one that takes a list index.
 */
package br.com.torrevia.iptv.mobile

private class ItemsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
