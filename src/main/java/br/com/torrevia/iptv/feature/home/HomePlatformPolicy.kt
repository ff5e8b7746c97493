/*
 * Turns featured platform items into catalog cards. Each item's category is looked up first by id,
 * then by case-insensitive name. Items are dropped when they have no usable category id, when
 * their title or category name reads as adult, or when the matched category is adult.
 */
package br.com.torrevia.iptv.feature.home

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.HomeFeaturedItem
import br.com.torrevia.iptv.core.parental.AdultContentPolicy

internal object HomePlatformPolicy {
    fun cards(
        platforms: List<HomeFeaturedItem>,
        categories: List<CategoryEntity>,
    ): List<CatalogItemEntity> = platforms.mapNotNull { item ->
        val category = categories.firstOrNull { it.id == item.categoryId }
            ?: categories.firstOrNull { it.name.equals(item.categoryName, ignoreCase = true) }
        // If no category matched, this keeps the item's own categoryId, so an unmatched item can
        // still produce a card unless that id is blank.
        val safeCategoryId = category?.id ?: item.categoryId
        if (safeCategoryId.isBlank() ||
            AdultContentPolicy.isAdultText(item.categoryName) ||
            AdultContentPolicy.isAdultText(item.title) ||
            category?.let(AdultContentPolicy::isAdult) == true
        ) {
            return@mapNotNull null
        }
        // The key is "platform:" plus contentId, so two items with the same contentId produce
        // cards with equal keys.
        CatalogItemEntity(
            key = "platform:${item.contentId}",
            id = item.contentId,
            type = "platform",
            categoryId = safeCategoryId,
            title = item.title,
            poster = item.poster,
            backdrop = item.backdrop,
        )
    }
}
