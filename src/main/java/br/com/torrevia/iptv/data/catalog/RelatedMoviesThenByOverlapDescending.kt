package br.com.torrevia.iptv.data.catalog

import kotlin.comparisons.compareValues

/** Adiciona desempate por afinidade (overlap), do maior para o menor. */
internal class RelatedMoviesThenByOverlapDescending(
    private val previous: Comparator<RelatedScored>
) : Comparator<RelatedScored> {
    override fun compare(a: RelatedScored, b: RelatedScored): Int {
        val comparison = previous.compare(a, b)
        // b comes before a, so larger overlap wins; this is used only when previous returns zero.
        return if (comparison != 0) comparison else compareValues(b.overlap, a.overlap)
    }
}
