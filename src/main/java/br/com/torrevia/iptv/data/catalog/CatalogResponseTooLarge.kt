/*
 * Thrown when a catalog response exceeds the download size limit.
 */
package br.com.torrevia.iptv.data.catalog

import java.io.IOException

class CatalogResponseTooLarge : IOException("Lista muito grande")
