/*
 * Turns each raw watch-progress list into a continue-watching list of at most safeLimit entries
 * and passes it downstream. Episode records with no series id, whose key has the episode:…:sN:eN
 * form, are matched to stored episodes in one batch lookup that fills in their series data. The
 * list is then scanned in its given order, keeping the first entry per series and per movie key.
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.database.WatchProgressEntity

import kotlinx.coroutines.flow.FlowCollector

internal class ContinueWatchingCollector(
    private val downstream: FlowCollector<ArrayList<WatchProgressEntity>>,
    private val repository: CatalogRepository,
    private val safeLimit: Int,
) : FlowCollector<List<WatchProgressEntity>> {
    override suspend fun emit(value: List<WatchProgressEntity>) {
        val legacyEpisodeKeys = value
            .asSequence()
            .filter { it.contentType == "episode" && it.seriesId.isBlank() }
            .map { it.contentKey }
            .filter { it.matches(Regex("""^episode:.+:s\d+:e\d+$""")) }
            .distinct()
            .toList()
        // The database is queried only when at least one such key exists; otherwise every lookup
        // below finds nothing.
        val legacyEpisodes: Map<String, SeriesEpisodeEntity> = if (legacyEpisodeKeys.isEmpty()) {
            emptyMap()
        } else {
            repository.db
                .seriesEpisodeDao()
                .findByKeys(legacyEpisodeKeys)
                .associateBy { it.key }
        }
        val seenSeries = HashSet<String>()
        val seenMovies = HashSet<String>()
        val result = ArrayList<WatchProgressEntity>(safeLimit)
        for (item in value) {
            val legacyEpisode = legacyEpisodes[item.contentKey]
            // Episode progress saved without series data gets it filled in from the stored episode.
            val normalized = if (item.contentType == "episode" && item.seriesId.isBlank() && legacyEpisode != null) {
                item.copy(
                    seriesId = legacyEpisode.seriesId,
                    seriesTitle = item.seriesTitle.ifBlank { legacyEpisode.seriesTitle },
                    seasonNumber = item.seasonNumber.takeIf { it != "0" && it.isNotBlank() }
                        ?: legacyEpisode.seasonNumber.toString(),
                    episodeNumber = item.episodeNumber.takeIf { it != "0" && it.isNotBlank() }
                        ?: legacyEpisode.episodeNumber.toString(),
                )
            } else {
                item
            }
            // HashSet.add returns false for an id already seen, so only the first episode of each
            // series and the first movie per key pass. Episodes still lacking a series id always
            // pass, and other content types never do.
            val unique = when (normalized.contentType) {
                "episode" -> {
                    if (normalized.seriesId.isNotBlank()) seenSeries.add(normalized.seriesId) else true
                }
                "movie" -> seenMovies.add(normalized.contentKey)
                else -> false
            }
            if (unique) {
                result.add(normalized)
                if (result.size >= safeLimit) break
            }
        }
        downstream.emit(result)
    }
}
