/*
 * Wraps another competition comparator and falls back to labels, giving competitions tied by that
 * comparator a fixed order.
 */
package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballCompetitionDto

import kotlin.comparisons.compareValues

/** Ordena pelo comparador anterior e desempata pelo label. */
class CompetitionPriorityThenLabelComparator(
    private val previous: Comparator<FootballCompetitionDto>,
) : java.util.Comparator<FootballCompetitionDto> {
    override fun compare(a: FootballCompetitionDto, b: FootballCompetitionDto): Int {
        val byPriority = previous.compare(a, b)
        // Any nonzero result from the wrapped comparator wins, so labels are compared only on a
        // tie.
        if (byPriority != 0) return byPriority
        return compareValues(a.label, b.label)
    }
}
