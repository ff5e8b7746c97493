/*
 * Flips the series' favorite flag in the repository and writes the stored outcome into Compose
 * state.
 */
package br.com.torrevia.iptv.feature.series

import androidx.compose.runtime.MutableState

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.data.catalog.CatalogRepository

internal suspend fun toggleFavoriteSeries(
    repository: CatalogRepository,
    entity: CatalogItemEntity,
    categoryName: String,
    favorite: MutableState<Boolean>,
) {
    val adultContent = AdultContentPolicy.isAdult(entity, categoryName)
    // The state takes the repository's returned value, not a local negation; if toggleFavorite
    // throws, the state stays unchanged.
    favorite.value = repository.toggleFavorite(entity, adultContent)
}
