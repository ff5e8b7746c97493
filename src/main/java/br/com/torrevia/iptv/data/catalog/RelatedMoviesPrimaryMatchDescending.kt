/*
 * Orders RelatedScored values by primaryMatch, highest first, by swapping the arguments to
 * compareValues.
 */
package br.com.torrevia.iptv.data.catalog

import kotlin.comparisons.compareValues

internal class RelatedMoviesPrimaryMatchDescending : Comparator<RelatedScored> {
    override fun compare(a: RelatedScored, b: RelatedScored): Int = compareValues(b.primaryMatch, a.primaryMatch)
}
