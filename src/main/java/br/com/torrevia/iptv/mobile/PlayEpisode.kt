/*
 * Starts one series episode at its saved position: it builds a playback target from the episode's
 * fields and passes it to the play callback.
 */
package br.com.torrevia.iptv.mobile

import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.model.ClientState
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.provisioning.StreamUrlFactory
import br.com.torrevia.iptv.data.catalog.CatalogRepository

internal suspend fun playEpisode(repository: CatalogRepository, ep: SeriesEpisodeEntity, play: (PlaybackTarget, Long) -> Unit, state: ClientState) {
    // When no progress is saved, the episode starts at 0 ms.
    val pos = repository.progress(ep.key)?.positionMs ?: 0L
    // The subtitle for season 2, episode 5 reads T2 • E5, and the stream URL is built from the
    // client's provisioning data.
    play(
        PlaybackTarget(
            key = ep.key, title = ep.title, url = StreamUrlFactory.forEpisode(state.provisioning, ep),
            type = "episode", subtitle = "T${ep.seasonNumber} • E${ep.episodeNumber}",
            contentId = ep.id, poster = ep.poster, containerExt = ep.containerExt,
            seriesId = ep.seriesId, seriesTitle = ep.seriesTitle,
            seasonNumber = ep.seasonNumber, episodeNumber = ep.episodeNumber
        ),
        pos
    )
}
