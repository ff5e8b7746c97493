/*
 * Holds a movie's display metadata; only id and title are required, and every other field defaults
 * to an empty string.
 */
package br.com.torrevia.iptv.core.model

/**
 * Rating, year and duration are kept as text rather than numbers.
 */
data class MovieDetails(
    val id: String,
    val title: String,
    val poster: String = "",
    val backdrop: String = "",
    val plot: String = "",
    val rating: String = "",
    val year: String = "",
    val duration: String = "",
    val genre: String = "",
    val director: String = "",
    val cast: String = ""
)
