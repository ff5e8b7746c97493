/*
 * Fetches the poster to show for a watch progress row and stores it in shared Compose state.
 */
package br.com.torrevia.iptv.mobile

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.data.catalog.CatalogRepository

internal suspend fun loadPoster(repository: CatalogRepository, row: WatchProgressEntity, picture: MutableState<String?>) {
    picture.value = repository.progressDisplayPoster(row)
}
