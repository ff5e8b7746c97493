package br.com.torrevia.iptv.core.network

/**
 * An absent items key gives an empty list.
 */
data class SearchPopularResponse(
    val ok: Boolean = false,
    val items: List<SearchPopularItemDto> = emptyList(),
    val message: String = "",
)
