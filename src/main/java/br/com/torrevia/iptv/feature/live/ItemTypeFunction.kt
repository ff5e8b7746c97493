/*
 * Maps each index to a content type; every item, null or not, yields null.
 */
package br.com.torrevia.iptv.feature.live

private class ItemTypeFunction(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
