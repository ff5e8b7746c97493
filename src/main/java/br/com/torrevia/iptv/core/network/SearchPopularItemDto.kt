package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * contentKey may be null; counts default to 0.
 */
data class SearchPopularItemDto(
    @Json(name = "content_type") val contentType: String = "",
    @Json(name = "content_key") val contentKey: String? = null,
    val title: String = "",
    @Json(name = "search_count") val searchCount: Int = 0,
    val opens: Int = 0,
)
