/*
 * Turns an item key function into an index one over items.
 */
package br.com.torrevia.iptv.feature.account

class PlansPanelKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
