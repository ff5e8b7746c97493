package br.com.torrevia.iptv.data.catalog

import kotlin.comparisons.compareValues

// Desempate final só acontece quando a comparação anterior dá empate.
internal class RelatedMoviesThenByTieBreaker(
    private val previous: Comparator<RelatedScored>
) : Comparator<RelatedScored> {
    override fun compare(a: RelatedScored, b: RelatedScored): Int {
        val comparison = previous.compare(a, b)
        // tieBreaker sorts ascending, unlike the other keys, which swap their arguments to sort
        // descending.
        return if (comparison != 0) comparison else compareValues(a.tieBreaker, b.tieBreaker)
    }
}
