package br.com.torrevia.iptv.feature.football

/**
 * Key do item de [items] por índice, obtida aplicando [key] ao próprio item.
 */
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
