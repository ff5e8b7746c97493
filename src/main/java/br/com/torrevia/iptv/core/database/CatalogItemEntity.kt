package br.com.torrevia.iptv.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One live channel, movie or series of the provider catalog. key is "type:id"; type is "live",
 * "movie", "series" or a "__sync_" staging type while a sync runs. The last five columns came with
 * schema version 4 and carry the SQL defaults the migration gives existing rows.
 */
@Entity(
    tableName = "catalog_items",
    indices = [
        Index("type", "categoryId"),
        Index("type", "categoryId", "title"),
        Index("type", "id"),
        Index("type", "updatedAt"),
    ],
)
data class CatalogItemEntity(
    @PrimaryKey val key: String,
    val id: String,
    val type: String,
    val categoryId: String,
    val title: String,
    val poster: String,
    val backdrop: String,
    val containerExt: String = "",
    val rating: String = "",
    val releaseYear: String = "",
    val channelNumber: Int = 0,
    val epgChannelId: String = "",
    val updatedAt: Long = 0L,
    @ColumnInfo(defaultValue = "''") val originalTitle: String = "",
    @ColumnInfo(defaultValue = "''") val genre: String = "",
    @ColumnInfo(defaultValue = "''") val productionCountries: String = "",
    @ColumnInfo(defaultValue = "0") val specialFlags: Int = 0,
    @ColumnInfo(defaultValue = "0") val classificationVersion: Int = 0,
)
