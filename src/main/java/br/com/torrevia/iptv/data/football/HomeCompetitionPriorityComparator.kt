/*
 * Orders competitions by ascending priority alone. Equal priorities compare as 0 and need a
 * tie-breaker.
 */
package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballCompetitionDto

class HomeCompetitionPriorityComparator : Comparator<FootballCompetitionDto> {
    override fun compare(a: FootballCompetitionDto, b: FootballCompetitionDto): Int = compareValues(a.priority, b.priority)
}
