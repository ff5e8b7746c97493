package br.com.torrevia.iptv.core.database

import androidx.room.Dao
import kotlinx.coroutines.flow.Flow

/**
 * Reads and writes categories. The SQL of each method is in CategoryDao_Impl.
 */
@Dao
interface CategoryDao {
    /** Categories of a type in sortOrder, re-emitted on every change. */
    fun observe(type: String): Flow<List<CategoryEntity>>

    /** Categories of a type in sortOrder. */
    suspend fun all(type: String): List<CategoryEntity>

    suspend fun find(type: String, id: String): CategoryEntity?

    suspend fun clear(type: String)

    /** Inserts or replaces the rows by key. */
    suspend fun upsertAll(rows: List<CategoryEntity>)
}
