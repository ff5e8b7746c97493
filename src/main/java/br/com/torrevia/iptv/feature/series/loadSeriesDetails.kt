/*
 * Fetches the series details for the entity from the repository using the given provisioning.
 */
package br.com.torrevia.iptv.feature.series

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.data.catalog.CatalogRepository

// Any failure yields null details.
internal suspend fun loadSeriesDetails(
    repository: CatalogRepository,
    provisioning: IptvProvisioning,
    entity: CatalogItemEntity,
): MovieDetails? = runCatching {
    // getOrNull discards the exception, so callers see only missing details and never learn the
    // cause.
    repository.seriesDetails(provisioning, entity)
}.getOrNull()
