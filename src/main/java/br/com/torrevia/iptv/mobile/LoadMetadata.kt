/*
 * Fetches the details of a series item through the repository with the client's provisioning data
 * and returns them as MovieDetails for loadDetails.
 */
package br.com.torrevia.iptv.mobile

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.ClientState
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.data.catalog.CatalogRepository

internal suspend fun loadMetadata(
    repository: CatalogRepository,
    state: ClientState,
    item: CatalogItemEntity
): MovieDetails = repository.seriesDetails(state.provisioning, item)
