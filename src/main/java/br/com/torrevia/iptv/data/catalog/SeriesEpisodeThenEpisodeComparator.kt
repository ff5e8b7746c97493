package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity

/**
 * Usa o comparador anterior e, em caso de empate, o número do episódio.
 */
class SeriesEpisodeThenEpisodeComparator<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        val byPrevious = previous.compare(first, second)
        // Episode numbers only break ties. With the season comparator as previous, season 1
        // episode 9 precedes season 2 episode 1.
        if (byPrevious != 0) return byPrevious
        return compareValues(
            (first as SeriesEpisodeEntity).episodeNumber,
            (second as SeriesEpisodeEntity).episodeNumber,
        )
    }
}
