/*
 * Wraps a failure with a type label, building its message through CatalogLoadMessages.
 */
package br.com.torrevia.iptv.data.catalog

import java.io.IOException

class CatalogStageFailure(type: String, cause: Throwable) : IOException(CatalogLoadMessages.failure(type, cause), cause)
