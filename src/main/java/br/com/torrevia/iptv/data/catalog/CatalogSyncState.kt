package br.com.torrevia.iptv.data.catalog

/**
 * Progress of the catalog download shown while the first catalog loads. [error] holds the text
 * from [CatalogLoadMessages] when the last sync failed, and is empty otherwise.
 */
data class CatalogSyncState(
    val running: Boolean = false,
    val progress: Int = 0,
    val message: String = "",
    val error: String = "",
)
