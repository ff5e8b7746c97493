package br.com.torrevia.iptv.data.catalog

import kotlin.comparisons.compareValues

/** Adiciona desempate por rating, do maior para o menor. */
internal class RelatedMoviesThenByRatingDescending(
    private val previous: Comparator<RelatedScored>
) : Comparator<RelatedScored> {
    override fun compare(a: RelatedScored, b: RelatedScored): Int {
        val comparison = previous.compare(a, b)
        // Arguments are swapped, so the higher rating comes first, but only when previous reports
        // a tie.
        return if (comparison != 0) comparison else compareValues(b.rating, a.rating)
    }
}
