package br.com.torrevia.iptv.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A provider category of one content type. key is "type:id"; sortOrder keeps the provider's order.
 */
@Entity(
    tableName = "categories",
    indices = [Index("type", "sortOrder")],
)
data class CategoryEntity(
    @PrimaryKey val key: String,
    val id: String,
    val type: String,
    val name: String,
    val sortOrder: Int,
)
