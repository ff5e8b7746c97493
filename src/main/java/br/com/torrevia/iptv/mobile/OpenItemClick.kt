/*
 * Binds one catalog item to an open callback, giving a no-argument click handler.
 */
package br.com.torrevia.iptv.mobile

import br.com.torrevia.iptv.core.database.CatalogItemEntity

internal class OpenItemClick(private val open: (CatalogItemEntity) -> Unit, private val item: CatalogItemEntity) :
    () -> Unit {
    override fun invoke() {
        open(item)
    }
}
