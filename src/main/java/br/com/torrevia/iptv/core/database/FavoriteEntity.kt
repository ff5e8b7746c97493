package br.com.torrevia.iptv.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A catalog item the user marked as favorite. streamId, containerExtension and addedAt are stored in
 * the columns contentId, containerExt and updatedAt.
 */
@Entity(
    tableName = "favorites",
    indices = [Index("updatedAt"), Index("contentType", "contentId")],
)
data class FavoriteEntity(
    @PrimaryKey val contentKey: String,
    val contentType: String,
    @ColumnInfo(name = "contentId") val streamId: String,
    val title: String,
    val poster: String,
    val categoryId: String,
    @ColumnInfo(name = "containerExt") val containerExtension: String,
    val isAdult: Boolean,
    @ColumnInfo(name = "updatedAt") val addedAt: Long,
)
