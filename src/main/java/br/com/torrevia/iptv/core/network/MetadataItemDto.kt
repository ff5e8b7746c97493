package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * found is false when the server knows nothing about key; the texts are empty then.
 */
data class MetadataItemDto(
    val key: String = "",
    val found: Boolean = false,
    val title: String = "",
    val poster: String = "",
    val backdrop: String = "",
    val synopsis: String = "",
    val year: String = "",
    val duration: String = "",
    val genre: String = "",
    val director: String = "",
    val cast: String = "",
    val rating: String = "",
    @Json(name = "imdb_rating") val imdbRating: String = "",
)
