package br.com.torrevia.iptv.feature.football

/**
 * Closure de contentType que sempre devolve null.
 */
object NullContentType : (Any?) -> Void? {
    /**
     * Every item reports the same null type, so the grid treats all items as one type.
     */
    override fun invoke(it: Any?): Void? = null
}
