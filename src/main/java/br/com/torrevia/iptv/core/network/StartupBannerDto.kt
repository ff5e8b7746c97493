package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * Missing keys leave empty strings.
 */
data class StartupBannerDto(
    val title: String = "",
    @Json(name = "image_url") val imageUrl: String = "",
)
