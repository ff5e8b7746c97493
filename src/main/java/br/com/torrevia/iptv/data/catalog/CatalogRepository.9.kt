/*
 * Holds a catalog database, a metadata API client and a bearer-token supplier, with a shared regex
 * for numbers such as "7.5".
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.core.network.MetadataBatchRequest
import br.com.torrevia.iptv.core.network.MetadataItemDto
import br.com.torrevia.iptv.core.network.MetadataLookupItem
import br.com.torrevia.iptv.core.network.TorreViaApi
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * The token is supplied by a function returning a nullable String, so each invocation can give a
 * different token or none.
 */
class CatalogRepository(
    private val db: TorreViaDatabase,
    private val metadataApi: TorreViaApi,
    private val bearerTokenProvider: () -> String?,
) {
    /**
     * RATING_PATTERN treats a dot as part of the number only when digits follow it, so "7.5"
     * matches whole, while in "7." only "7" can match.
     */
    companion object {
        // Pré-compilado uma vez.
        private val RATING_PATTERN = Regex("""\d+(\.\d+)?""")
    }
}
