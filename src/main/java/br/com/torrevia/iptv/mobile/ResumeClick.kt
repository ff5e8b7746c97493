/*
 * Binds one watch progress row to a resume callback, giving a no-argument click handler.
 */
package br.com.torrevia.iptv.mobile

import br.com.torrevia.iptv.core.database.WatchProgressEntity

internal class ResumeClick(private val resume: (WatchProgressEntity) -> Unit, private val row: WatchProgressEntity) :
    () -> Unit {
    override fun invoke() {
        resume(row)
    }
}
