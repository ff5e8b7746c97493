package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * Portal artwork URLs; an absent key reads as an empty string.
 */
data class AppAppearanceDto(
    @Json(name = "logo_url") val logoUrl: String = "",
    val tagline: String = "",
    @Json(name = "tile_tv_url") val tileTvUrl: String = "",
    @Json(name = "tile_movies_url") val tileMoviesUrl: String = "",
    @Json(name = "tile_series_url") val tileSeriesUrl: String = "",
    @Json(name = "bg_home_url") val bgHomeUrl: String = "",
    @Json(name = "bg_tv_url") val bgTvUrl: String = "",
    @Json(name = "bg_football_url") val bgFootballUrl: String = "",
    @Json(name = "bg_movies_url") val bgMoviesUrl: String = "",
    @Json(name = "bg_series_url") val bgSeriesUrl: String = "",
    @Json(name = "bg_search_url") val bgSearchUrl: String = "",
    @Json(name = "home_promo_banner_url") val homePromoBannerUrl: String = "",
)
