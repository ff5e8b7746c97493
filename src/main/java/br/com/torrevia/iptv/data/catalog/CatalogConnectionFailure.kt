/*
 * IOException marking an interrupted catalog connection, keeping the underlying cause.
 */
package br.com.torrevia.iptv.data.catalog

import java.io.IOException

internal class CatalogConnectionFailure(cause: Throwable) : IOException("Conexão interrompida", cause)
