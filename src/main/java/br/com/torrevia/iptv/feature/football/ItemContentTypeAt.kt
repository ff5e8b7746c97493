package br.com.torrevia.iptv.feature.football

/**
 * Tipo de conteúdo do item por índice — ajuda a grade a reutilizar slots de
 * layout entre tipos diferentes.
 */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
