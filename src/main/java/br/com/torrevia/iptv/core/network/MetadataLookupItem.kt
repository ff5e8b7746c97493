package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * key is the catalog key ("movie:<id>" or "series:<id>"); releaseYear may be blank.
 */
data class MetadataLookupItem(
    val key: String,
    val type: String,
    val title: String,
    @Json(name = "release_year") val releaseYear: String,
)
