/*
 * Orders football days by ascending date; compareValues puts a null date first.
 */
package br.com.torrevia.iptv.data.football

import kotlin.comparisons.compareValues

class FootballRepositoryHomeDateComparator : Comparator<FootballDayUi> {
    override fun compare(a: FootballDayUi, b: FootballDayUi): Int =
        compareValues(a.date, b.date)
}
