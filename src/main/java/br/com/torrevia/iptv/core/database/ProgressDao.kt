package br.com.torrevia.iptv.core.database

import androidx.room.Dao
import kotlinx.coroutines.flow.Flow

/**
 * Reads and writes watch_progress. The SQL of each method is in ProgressDao_Impl.
 */
@Dao
interface ProgressDao {
    /** Inserts or replaces the row by contentKey. */
    suspend fun upsert(row: WatchProgressEntity)

    suspend fun find(key: String): WatchProgressEntity?

    suspend fun findAll(keys: List<String>): List<WatchProgressEntity>

    /** Unfinished movies and episodes, newest first. */
    fun observeContinueWatchingCandidates(): Flow<List<WatchProgressEntity>>

    /** Watched movies and episodes, newest first. */
    fun observeHistory(limit: Int): Flow<List<WatchProgressEntity>>

    suspend fun deleteLiveRows()

    suspend fun clearAll()
}
