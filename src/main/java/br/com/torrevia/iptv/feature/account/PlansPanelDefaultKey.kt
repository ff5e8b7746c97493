/*
 * Key function that returns null for every item it gets.
 */
package br.com.torrevia.iptv.feature.account

object PlansPanelDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
