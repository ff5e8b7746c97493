/*
 * Turns an item content-type function into an index one; out-of-range indices throw.
 */
package br.com.torrevia.iptv.feature.account

class PlansPanelContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
