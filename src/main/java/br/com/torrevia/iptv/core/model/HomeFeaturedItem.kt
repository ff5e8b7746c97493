package br.com.torrevia.iptv.core.model

/**
 * One featured entry; contentId points at a catalog item, the rest is fallback metadata.
 */
data class HomeFeaturedItem(
    val contentType: String = "",
    val contentId: String = "",
    val title: String = "",
    val poster: String = "",
    val backdrop: String = "",
    val categoryId: String = "",
    val categoryName: String = "",
    val containerExtension: String = "",
)
