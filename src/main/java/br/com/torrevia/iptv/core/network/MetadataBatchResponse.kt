package br.com.torrevia.iptv.core.network

/**
 * An absent items key gives an empty list.
 */
data class MetadataBatchResponse(
    val ok: Boolean = false,
    val items: List<MetadataItemDto> = emptyList(),
    val message: String = "",
)
