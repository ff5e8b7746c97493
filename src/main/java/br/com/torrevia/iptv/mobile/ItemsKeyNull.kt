/*
 * A key function that returns null for every item it receives.
 */
package br.com.torrevia.iptv.mobile

private object ItemsKeyNull : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
