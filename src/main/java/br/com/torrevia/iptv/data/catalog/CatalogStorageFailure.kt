/*
 * Wraps an IO error raised while writing downloaded content locally.
 */
package br.com.torrevia.iptv.data.catalog

import java.io.IOException

class CatalogStorageFailure(cause: Throwable) : IOException("Não foi possível salvar o conteúdo", cause)
