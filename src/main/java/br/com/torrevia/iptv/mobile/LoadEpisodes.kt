/*
 * Fetches the episodes of a series item through the repository with the client's provisioning
 * data; loadDetails runs it alongside loadMetadata.
 */
package br.com.torrevia.iptv.mobile

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.model.ClientState
import br.com.torrevia.iptv.data.catalog.CatalogRepository

internal suspend fun loadEpisodes(
    repository: CatalogRepository,
    state: ClientState,
    item: CatalogItemEntity
): List<SeriesEpisodeEntity> = repository.seriesEpisodes(state.provisioning, item)
