package br.com.torrevia.iptv.core.network

/**
 * Body of media_metadata.php; the server answers at most one entry per item.
 */
data class MetadataBatchRequest(
    val items: List<MetadataLookupItem>,
)
