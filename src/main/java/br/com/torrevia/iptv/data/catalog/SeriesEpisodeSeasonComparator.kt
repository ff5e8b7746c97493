/*
 * Orders elements by season number only; both arguments must be SeriesEpisodeEntity instances, or
 * the cast fails when compared.
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity

/**
 * Compara episódios pelo número da temporada.
 */
class SeriesEpisodeSeasonComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int =
        compareValues(
            (first as SeriesEpisodeEntity).seasonNumber,
            (second as SeriesEpisodeEntity).seasonNumber,
        )
}
