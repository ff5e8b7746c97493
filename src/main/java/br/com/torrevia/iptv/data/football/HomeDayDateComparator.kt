/*
 * Orders day entries by ascending date, using its natural ordering.
 */
package br.com.torrevia.iptv.data.football

class HomeDayDateComparator : Comparator<FootballDayUi> {
    override fun compare(a: FootballDayUi, b: FootballDayUi): Int = compareValues(a.date, b.date)
}
