package br.com.torrevia.iptv.ui.components

private class IndexedItemContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read only for the index check; no content type is used
        @Suppress("UNUSED_EXPRESSION")
        items[index]
        // Every index gets a null content type, so items share no distinguishing type.
        return null
    }
}
