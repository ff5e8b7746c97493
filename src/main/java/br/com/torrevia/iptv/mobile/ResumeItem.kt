/*
 * Plays a catalog item from its saved position, or from 0 ms when no progress is stored, using the
 * playback target built for the item.
 */
package br.com.torrevia.iptv.mobile

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.ClientState
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.data.catalog.CatalogRepository

internal suspend fun resumeItem(
    repository: CatalogRepository,
    item: CatalogItemEntity,
    play: (PlaybackTarget, Long) -> Unit,
    state: ClientState
) {
    val pos = repository.progress(item.key)?.positionMs ?: 0L
    play(item.target(state), pos)
}
