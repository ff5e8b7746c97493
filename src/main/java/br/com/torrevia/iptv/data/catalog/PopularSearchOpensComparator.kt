/*
 * Orders popular search items by opens count, highest first, because the arguments are compared in
 * reverse.
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.network.SearchPopularItemDto

internal class PopularSearchOpensComparator : Comparator<SearchPopularItemDto> {
    override fun compare(a: SearchPopularItemDto, b: SearchPopularItemDto): Int =
        compareValues(b.opens, a.opens)
}
