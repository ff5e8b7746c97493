package br.com.torrevia.iptv.core.database

import androidx.room.Dao

/**
 * Reads and writes epg. The SQL of each method is in EpgDao_Impl.
 */
@Dao
interface EpgDao {
    /** The channel's programmes that have not ended at nowMs, earliest first: now, then next. */
    suspend fun schedule(channelId: String, nowMs: Long, limit: Int): List<EpgEntity>

    /** Inserts or replaces the rows by (channelId, startMs). */
    suspend fun upsertAll(rows: List<EpgEntity>)
}
