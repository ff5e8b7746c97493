package br.com.torrevia.iptv.core.network

/**
 * Featured Home rows; each list is empty when its key is absent.
 */
data class HomeFeaturedDto(
    val movies: List<HomeFeaturedItemDto> = emptyList(),
    val series: List<HomeFeaturedItemDto> = emptyList(),
    val platforms: List<HomeFeaturedItemDto> = emptyList(),
)
