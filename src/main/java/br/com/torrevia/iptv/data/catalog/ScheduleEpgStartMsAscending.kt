/*
 * Compares EpgEntity by startMs, earliest first; equal starts give zero, so a stable sort keeps
 * input order.
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.EpgEntity

import kotlin.comparisons.compareValues

/** Ordena slots da EPG pelo início. */
internal class ScheduleEpgStartMsAscending : Comparator<EpgEntity> {
    override fun compare(a: EpgEntity, b: EpgEntity): Int = compareValues(a.startMs, b.startMs)
}
