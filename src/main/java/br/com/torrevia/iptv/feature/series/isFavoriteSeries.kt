/*
 * Reports whether the series is a favorite in the repository, treating any thrown exception as not
 * favorite.
 */
package br.com.torrevia.iptv.feature.series

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.data.catalog.CatalogRepository

internal suspend fun isFavoriteSeries(
    repository: CatalogRepository,
    entity: CatalogItemEntity,
): Boolean = runCatching {
    repository.isFavorite(entity.key)
}.getOrDefault(false)
