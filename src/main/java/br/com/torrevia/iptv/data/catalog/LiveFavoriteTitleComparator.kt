/*
 * Orders catalog items by title, ignoring case by comparing lowercased titles; titles that differ
 * only in case compare as equal.
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity

internal class LiveFavoriteTitleComparator : Comparator<CatalogItemEntity> {
    override fun compare(a: CatalogItemEntity, b: CatalogItemEntity): Int =
        compareValues(a.title.lowercase(), b.title.lowercase())
}
