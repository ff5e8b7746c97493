/*
 * When a previous category comparator ties, compares in ascending order the repository's
 * stablePositiveHash of item key plus each category id.
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity

import kotlin.comparisons.compareValues

/** Desempate estável para categorias com mesmo overlap. */
internal class RelatedMoviesThenByStableHash(
    private val previous: Comparator<RelatedGenreCategory>,
    private val repository: CatalogRepository,
    private val item: CatalogItemEntity
) : Comparator<RelatedGenreCategory> {
    override fun compare(a: RelatedGenreCategory, b: RelatedGenreCategory): Int {
        val comparison = previous.compare(a, b)
        return if (comparison != 0) {
            comparison
        } else {
            // With the same item.key prefix on both sides, only the category ids decide which hash
            // is smaller.
            compareValues(
                repository.stablePositiveHash(item.key + "|" + a.category.id),
                repository.stablePositiveHash(item.key + "|" + b.category.id)
            )
        }
    }
}
