package br.com.torrevia.iptv.core.model

/**
 * What the player is asked to play. key is the stable content key (e.g. "movie:42"), type is
 * "live", "movie" or "episode", and contentId is the provider's stream id.
 * Season and episode stay 0 for anything but an episode.
 */
data class PlaybackTarget(
    val key: String,
    val title: String,
    val url: String,
    val type: String,
    val contentId: String = "",
    val categoryId: String = "",
    val poster: String = "",
    val containerExt: String = "",
    val subtitle: String = "",
    val seriesId: String = "",
    val seriesTitle: String = "",
    val seasonNumber: Int = 0,
    val episodeNumber: Int = 0,
    val isAdult: Boolean = false,
)
