package br.com.torrevia.iptv.core.network

/**
 * key names the catalog provider; blank when absent.
 */
data class CatalogProviderDto(
    val key: String = "",
)
