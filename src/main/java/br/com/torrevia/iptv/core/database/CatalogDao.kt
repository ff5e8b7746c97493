package br.com.torrevia.iptv.core.database

import androidx.room.Dao
import kotlinx.coroutines.flow.Flow

/**
 * Reads and writes catalog_items. The SQL of each method is in CatalogDao_Impl.
 */
@Dao
interface CatalogDao {
    /** Inserts or replaces the rows by key. */
    suspend fun upsertAll(rows: List<CatalogItemEntity>)

    /** One page of a type in title order; an empty categoryId covers every category. */
    suspend fun page(type: String, categoryId: String, limit: Int, offset: Int): List<CatalogItemEntity>

    /** Rows whose specialFlags share a bit with flag. */
    suspend fun specialItems(type: String, flag: Int): List<CatalogItemEntity>

    /** Movie and series rows classified below version. */
    suspend fun unclassified(version: Int, limit: Int): List<CatalogItemEntity>

    fun observeRecent(type: String, limit: Int): Flow<List<CatalogItemEntity>>

    fun observeFirstPage(type: String, categoryId: String, limit: Int): Flow<List<CatalogItemEntity>>

    suspend fun count(type: String): Int

    suspend fun findById(type: String, id: String): CatalogItemEntity?

    suspend fun findByKey(key: String): CatalogItemEntity?

    suspend fun findByKeys(keys: List<String>): List<CatalogItemEntity>

    suspend fun findByIds(type: String, ids: List<String>): List<CatalogItemEntity>

    /** Movies and series whose title contains query. */
    suspend fun searchVod(query: String, limit: Int): List<CatalogItemEntity>

    suspend fun allLiveChannels(): List<CatalogItemEntity>

    /** Writes the classification only while the row's updatedAt still equals stamp. */
    suspend fun updateClassification(
        key: String,
        stamp: Long,
        originalTitle: String,
        genre: String,
        countries: String,
        flags: Int,
        version: Int,
    )

    suspend fun updateRating(key: String, rating: String)

    /** Deletes the rows of a type not rewritten since syncStartedAt. */
    suspend fun deleteOlder(type: String, syncStartedAt: Long)

    suspend fun clearType(type: String)

    /** Moves the rows of stagingType to targetType, rewriting their keys. */
    suspend fun promoteType(stagingType: String, targetType: String)
}
