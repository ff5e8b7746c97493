package br.com.torrevia.iptv.core.model

/**
 * The Home rows configured in the portal; empty lists mean nothing is featured.
 */
data class HomeFeatured(
    val movies: List<HomeFeaturedItem> = emptyList(),
    val series: List<HomeFeaturedItem> = emptyList(),
    val platforms: List<HomeFeaturedItem> = emptyList(),
)
