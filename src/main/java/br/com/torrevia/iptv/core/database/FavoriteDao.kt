package br.com.torrevia.iptv.core.database

import androidx.room.Dao
import kotlinx.coroutines.flow.Flow

/**
 * Reads and writes favorites. The SQL of each method is in FavoriteDao_Impl.
 */
@Dao
interface FavoriteDao {
    suspend fun exists(key: String): Boolean

    suspend fun delete(key: String)

    /** Inserts or replaces the row by contentKey. */
    suspend fun upsert(row: FavoriteEntity)

    /** Favorites that are not adult content, newest first. */
    fun observeSafe(): Flow<List<FavoriteEntity>>
}
