/*
 * Uses the base comparator first and falls back to ascending match id when the base returns zero.
 */
package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballMatchDto

class MapMatchesInstantIdComparator(
    private val base: Comparator<FootballMatchDto>,
) : Comparator<FootballMatchDto> {
    override fun compare(a: FootballMatchDto, b: FootballMatchDto): Int =
        base.compare(a, b).takeIf { it != 0 } ?: compareValues(a.id, b.id)
}
