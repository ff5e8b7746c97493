/*
 * Fetches the series' episode list from the repository, wrapped in a Result.
 */
package br.com.torrevia.iptv.feature.series

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.data.catalog.CatalogRepository

internal suspend fun loadSeriesEpisodes(
    repository: CatalogRepository,
    provisioning: IptvProvisioning,
    entity: CatalogItemEntity,
): Result<List<SeriesEpisodeEntity>> = runCatching {
    // Any exception becomes Result.failure, so callers can tell a failed load from a successful
    // empty list.
    repository.seriesEpisodes(provisioning, entity)
}
