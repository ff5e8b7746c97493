/*
 * Signals a non-success HTTP response and keeps its status code.
 */
package br.com.torrevia.iptv.data.catalog

import java.io.IOException

class CatalogServerFailure(val code: Int) : IOException("Conteúdo indisponível")
