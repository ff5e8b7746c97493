package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.FavoriteEntity
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.database.WatchProgressEntity

class CatalogRepository(
    private val db: TorreViaDatabase,
) {

    suspend fun progress(keys: Collection<String>): Map<String, WatchProgressEntity> {
        if (keys.isEmpty()) return emptyMap()
        // Duplicate keys are dropped before the query. Keys with no stored progress are simply
        // absent from the map.
        return db.progressDao().findAll(keys.distinct()).associateBy { it.contentKey }
    }

    /** For episodes, use the series poster when it is set, otherwise the row's own poster. */
    suspend fun progressDisplayPoster(row: WatchProgressEntity): String? {
        if (row.contentType == "episode" && row.seriesId.isNotBlank()) {
            val series = db.catalogDao().findById("series", row.seriesId)
            series?.poster?.takeIf { it.isNotBlank() }?.let { return it }
            return row.poster
        }
        return row.poster
    }

    /**
     * Batch form of progressDisplayPoster: looks up all distinct series ids in one query instead
     * of one per row. Rows sharing a contentKey collapse, and the last one wins.
     */
    suspend fun progressDisplayPosters(rows: List<WatchProgressEntity>): Map<String, String?> {
        if (rows.isEmpty()) return emptyMap()
        val seriesIds = rows.asSequence()
            .filter { it.contentType == "episode" && it.seriesId.isNotBlank() }
            .map { it.seriesId }
            .distinct()
            .toList()
        val seriesPoster = if (seriesIds.isEmpty()) emptyMap() else
            db.catalogDao().findByIds("series", seriesIds).associate { it.id to it.poster }
        return rows.associate { row ->
            val poster = if (row.contentType == "episode" && row.seriesId.isNotBlank()) {
                // A missing or blank series poster falls back to the row's own poster, which may
                // be null.
                seriesPoster[row.seriesId]?.takeIf { it.isNotBlank() } ?: row.poster
            } else {
                row.poster
            }
            row.contentKey to poster
        }
    }

    suspend fun isFavorite(key: String): Boolean = db.favoriteDao().exists(key)

    /**
     * Returns the new state: true when the item was just added, false when it was removed.
     */
    suspend fun toggleFavorite(item: CatalogItemEntity, isAdult: Boolean): Boolean {
        return if (db.favoriteDao().exists(item.key)) {
            db.favoriteDao().delete(item.key)
            false
        } else {
            db.favoriteDao().upsert(
                FavoriteEntity(
                    contentKey = item.key,
                    contentType = item.type,
                    streamId = item.id,
                    title = item.title,
                    poster = item.poster,
                    categoryId = item.categoryId,
                    containerExtension = item.containerExt,
                    isAdult = isAdult,
                    addedAt = System.currentTimeMillis(),
                ),
            )
            true
        }
    }

    /**
     * An unknown category yields an empty string, never null.
     */
    suspend fun categoryName(type: String, id: String): String =
        db.categoryDao().find(type, id)?.name.orEmpty()

    suspend fun findById(type: String, id: String): CatalogItemEntity? =
        db.catalogDao().findById(type, id)

    suspend fun findByKey(key: String): CatalogItemEntity? =
        db.catalogDao().findByKey(key)

    suspend fun search(query: String, limit: Int = 100): List<CatalogItemEntity> {
        // A blank query returns nothing without touching the database.
        if (query.isBlank()) return emptyList()
        return db.catalogDao().searchVod(query.trim(), limit)
    }

}
