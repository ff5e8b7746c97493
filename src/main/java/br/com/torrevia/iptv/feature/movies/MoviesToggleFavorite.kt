/*
 * Flips a movie's favorite flag through the catalog, tagging it with the adult-content verdict for
 * its category.
 */
package br.com.torrevia.iptv.feature.movies

import androidx.compose.runtime.MutableState

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.data.catalog.CatalogRepository

internal suspend fun toggleMovieFavorite(
    catalog: CatalogRepository,
    item: CatalogItemEntity,
    categoryName: String,
    favoriteState: MutableState<Boolean>
) {
    val adult = AdultContentPolicy.isAdult(item, categoryName)
    // The UI state takes the repository's returned value rather than negating the old one locally.
    favoriteState.value = catalog.toggleFavorite(item, adult)
}
