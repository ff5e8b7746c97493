/*
 * Orders competitions by ascending priority; equal priorities return zero, so their relative order
 * is left to the sort.
 */
package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballCompetitionDto

import kotlin.comparisons.compareValues

class CompetitionPriorityComparator : java.util.Comparator<FootballCompetitionDto> {
    override fun compare(a: FootballCompetitionDto, b: FootballCompetitionDto): Int =
        compareValues(a.priority, b.priority)
}
