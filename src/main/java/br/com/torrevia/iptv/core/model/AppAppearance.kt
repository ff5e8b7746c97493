package br.com.torrevia.iptv.core.model

/**
 * Portal artwork URLs; an empty string means the app keeps its built-in image.
 */
data class AppAppearance(
    val logoUrl: String = "",
    val tagline: String = "",
    val tileTvUrl: String = "",
    val tileMoviesUrl: String = "",
    val tileSeriesUrl: String = "",
    val bgHomeUrl: String = "",
    val bgTvUrl: String = "",
    val bgFootballUrl: String = "",
    val bgMoviesUrl: String = "",
    val bgSeriesUrl: String = "",
    val bgSearchUrl: String = "",
    val homePromoBannerUrl: String = "",
)
