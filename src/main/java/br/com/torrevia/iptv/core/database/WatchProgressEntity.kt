package br.com.torrevia.iptv.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Playback position of one item, keyed by its content key. The columns after updatedAt came with
 * schema version 2 and default as the migration does; season and episode are stored as text.
 */
@Entity(
    tableName = "watch_progress",
    indices = [Index("updatedAt"), Index("contentType", "contentId")],
)
data class WatchProgressEntity(
    @PrimaryKey val contentKey: String,
    val contentType: String,
    val title: String,
    val poster: String,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
    @ColumnInfo(defaultValue = "''") val contentId: String = "",
    @ColumnInfo(defaultValue = "''") val categoryId: String = "",
    @ColumnInfo(defaultValue = "''") val containerExt: String = "",
    @ColumnInfo(defaultValue = "''") val seriesId: String = "",
    @ColumnInfo(defaultValue = "''") val seriesTitle: String = "",
    @ColumnInfo(defaultValue = "'0'") val seasonNumber: String = "0",
    @ColumnInfo(defaultValue = "'0'") val episodeNumber: String = "0",
    @ColumnInfo(defaultValue = "0") val isAdult: Boolean = false,
    @ColumnInfo(defaultValue = "0") val completed: Boolean = false,
)
