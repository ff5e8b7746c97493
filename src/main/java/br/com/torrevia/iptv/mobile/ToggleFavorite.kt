/*
 * Asks the repository to toggle an item's favorite status and stores the returned Boolean in the
 * given Compose state.
 */
package br.com.torrevia.iptv.mobile

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.data.catalog.CatalogRepository

internal suspend fun toggleFavorite(repository: CatalogRepository, item: CatalogItemEntity, favorite: MutableState<Boolean>) {
    favorite.value = repository.toggleFavorite(item, false)
}
