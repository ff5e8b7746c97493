/*
 * Defers to the base comparator and compares labels only when it reports a tie. For example, two
 * priority-1 competitions sort by label.
 */
package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballCompetitionDto

class HydrateSnapshotLabelComparator(
    private val base: Comparator<FootballCompetitionDto>,
) : Comparator<FootballCompetitionDto> {
    override fun compare(a: FootballCompetitionDto, b: FootballCompetitionDto): Int =
        base.compare(a, b).takeIf { it != 0 } ?: compareValues(a.label, b.label)
}
