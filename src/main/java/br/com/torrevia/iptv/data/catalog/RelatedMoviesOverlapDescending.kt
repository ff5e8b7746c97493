package br.com.torrevia.iptv.data.catalog

import kotlin.comparisons.compareValues

/** Ordena categorias pelo número de gêneros em comum, do maior para o menor. */
internal class RelatedMoviesOverlapDescending : Comparator<RelatedGenreCategory> {
    /**
     * Arguments are swapped, so a larger overlap sorts first.
     */
    override fun compare(a: RelatedGenreCategory, b: RelatedGenreCategory): Int = compareValues(b.overlap, a.overlap)
}
