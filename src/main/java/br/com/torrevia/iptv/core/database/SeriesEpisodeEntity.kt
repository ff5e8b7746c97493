package br.com.torrevia.iptv.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One episode of a series as the provider lists it, cached per series; updatedAt is when it was
 * fetched.
 */
@Entity(
    tableName = "series_episodes",
    indices = [Index("seriesId", "seasonNumber", "episodeNumber")],
)
data class SeriesEpisodeEntity(
    @PrimaryKey val key: String,
    val id: String,
    val seriesId: String,
    val seriesTitle: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String,
    val poster: String,
    val containerExt: String,
    val plot: String,
    val rating: String,
    val releaseDate: String,
    val durationText: String,
    val updatedAt: Long,
)
