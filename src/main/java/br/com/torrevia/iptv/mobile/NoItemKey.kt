/*
 * Stateless key function that ignores its argument and always returns null.
 */
package br.com.torrevia.iptv.mobile

object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
