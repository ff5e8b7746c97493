package br.com.torrevia.iptv.core.database

import androidx.room.Dao
import kotlinx.coroutines.flow.Flow

/**
 * Reads and writes series_episodes. The SQL of each method is in SeriesEpisodeDao_Impl.
 */
@Dao
interface SeriesEpisodeDao {
    suspend fun upsertAll(rows: List<SeriesEpisodeEntity>)

    /** Episodes of a series by season, then episode. */
    suspend fun bySeries(seriesId: String): List<SeriesEpisodeEntity>

    suspend fun findByKeys(keys: List<String>): List<SeriesEpisodeEntity>

    fun observeSeason(seriesId: String, season: Int): Flow<List<SeriesEpisodeEntity>>

    /** Newest updatedAt of the series, or null when none is stored. */
    suspend fun lastUpdated(seriesId: String): Long?

    suspend fun clearSeries(seriesId: String)
}
