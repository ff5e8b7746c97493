package br.com.torrevia.iptv.data.catalog

import android.content.SharedPreferences
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.database.FavoriteEntity
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.core.network.TorreViaApi
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex

class CatalogRepository(
    private val db: TorreViaDatabase,
    private val xtream: XtreamCatalogClient,
    private val prefs: SharedPreferences,
    private val metadataApi: TorreViaApi,
    private val bearerTokenProvider: () -> String
) {

    private val syncMutex = Mutex()
    private val firstPageRam = ConcurrentHashMap<String, List<CatalogItemEntity>>()
    private val movieDetailsRam = ConcurrentHashMap<String, MovieDetails>()
    private val seriesDetailsRam = ConcurrentHashMap<String, MovieDetails>()
    private val genreRelatedRam = ConcurrentHashMap<String, List<CatalogItemEntity>>()
    private val epgRam = ConcurrentHashMap<String, EpgNow>()
    private val epgScheduleRam = ConcurrentHashMap<String, List<EpgNow>>()
    private val firstPageRamOrder = ConcurrentLinkedQueue<String>()
    private val movieDetailsRamOrder = ConcurrentLinkedQueue<String>()
    private val seriesDetailsRamOrder = ConcurrentLinkedQueue<String>()
    private val genreRelatedRamOrder = ConcurrentLinkedQueue<String>()
    private val epgRamOrder = ConcurrentLinkedQueue<String>()
    private val epgScheduleRamOrder = ConcurrentLinkedQueue<String>()
    private val _syncState = MutableStateFlow(CatalogSyncState())
    val syncState: StateFlow<CatalogSyncState> = _syncState.asStateFlow()
    private val _catalogRevision = MutableStateFlow(0L)
    val catalogRevision: StateFlow<Long> = _catalogRevision.asStateFlow()
    /**
     * The set from getStringSet must not be modified, so it is copied before use.
     */
    private val _liveFavoriteKeys = MutableStateFlow(
        prefs.getStringSet(KEY_LIVE_FAVORITES, emptySet())?.toSet().orEmpty()
    )
    val liveFavoriteKeys: StateFlow<Set<String>> = _liveFavoriteKeys.asStateFlow()
    /**
     * -1 means no provisioning version has been synced yet.
     */
    @Volatile private var syncedProvisioningVersion: Long = prefs.getLong(KEY_VERSION, -1L)

    private val popularSearchMutex = Mutex()
    @Volatile private var popularSearchCache: List<CatalogItemEntity> = emptyList()
    @Volatile private var popularSearchCacheAt: Long = 0L
    private val specialMoviesRam = ConcurrentHashMap<String, List<CatalogItemEntity>>()
    /**
     * The SupervisorJob keeps one failed upload from cancelling the other uploads in this scope.
     */
    private val resumeUploadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Stores the value and evicts the oldest inserted keys once the cache exceeds maxEntries.
    private fun <V : Any> putBoundedRam(
        cache: ConcurrentHashMap<String, V>,
        order: ConcurrentLinkedQueue<String>,
        key: String,
        value: V,
        maxEntries: Int
    ) {
        // The key is queued only on first insert, so overwriting an existing key keeps its place
        // and eviction follows first insertion, not last use.
        if (cache.put(key, value) == null) order.offer(key)
        while (cache.size > maxEntries) {
            // An empty queue ends the loop, so a map entry with no queued key can never make this
            // spin forever.
            val oldest = order.poll() ?: break
            cache.remove(oldest)
        }
    }

    private fun <V : Any> removeRam(
        cache: ConcurrentHashMap<String, V>,
        order: ConcurrentLinkedQueue<String>,
        key: String
    ) {
        cache.remove(key)
        // Dropping the key from the queue too means a later re-insert queues it once, not twice.
        // This is a linear scan of the queue.
        order.remove(key)
    }

    private fun clearFirstPageRam() {
        firstPageRam.clear()
        firstPageRamOrder.clear()
    }

    /**
     * Each map is cleared with its queue so eviction order stays in step with the map contents.
     */
    private fun clearBoundedRamCaches() {
        clearFirstPageRam()
        movieDetailsRam.clear()
        movieDetailsRamOrder.clear()
        seriesDetailsRam.clear()
        seriesDetailsRamOrder.clear()
        genreRelatedRam.clear()
        genreRelatedRamOrder.clear()
        epgRam.clear()
        epgRamOrder.clear()
        epgScheduleRam.clear()
        epgScheduleRamOrder.clear()
        specialMoviesRam.clear()
    }

    fun categories(type: String): Flow<List<CategoryEntity>> = db.categoryDao().observe(type)

    fun recent(type: String, limit: Int = 20): Flow<List<CatalogItemEntity>> = db.catalogDao().observeRecent(type, limit)

    fun firstPage(type: String, categoryId: String, limit: Int = 80): Flow<List<CatalogItemEntity>> =
        db.catalogDao().observeFirstPage(type, categoryId, limit)

    fun continueWatching(limit: Int = 20): Flow<List<WatchProgressEntity>> {
        // A limit of zero or less still yields one row, because 0 is raised to 1.
        val safeLimit = limit.coerceAtLeast(1)
        return db.progressDao()
            .observeContinueWatchingCandidates()
            .map { rows -> rows.take(safeLimit) }
            .flowOn(Dispatchers.Default)
    }

    fun history(limit: Int = 100): Flow<List<WatchProgressEntity>> = db.progressDao().observeHistory(limit)

    suspend fun purgeLiveHistoryRows() {
        db.progressDao().deleteLiveRows()
    }

    suspend fun clearHistory() {
        db.progressDao().clearAll()
    }

    fun favorites(): Flow<List<FavoriteEntity>> = db.favoriteDao().observeSafe()

    /**
     * Returns an empty string when no channel has been remembered.
     */
    fun lastLiveChannelKey(): String = prefs.getString(KEY_LAST_LIVE_CHANNEL_KEY, "").orEmpty()

    fun lastLiveCategoryId(): String = prefs.getString(KEY_LAST_LIVE_CATEGORY_ID, "").orEmpty()

    fun rememberLastLiveChannel(channel: CatalogItemEntity) {
        // Only live channels with a non-blank key are remembered. Anything else leaves the stored
        // values unchanged.
        if (channel.type != "live" || channel.key.isBlank()) return
        prefs.edit()
            .putString(KEY_LAST_LIVE_CHANNEL_KEY, channel.key)
            .putString(KEY_LAST_LIVE_CATEGORY_ID, channel.categoryId)
            .apply()
    }

    fun isLiveFavorite(key: String): Boolean = key in _liveFavoriteKeys.value

    /**
     * Returns true when the item is a favorite after the toggle.
     */
    fun toggleLiveFavorite(item: CatalogItemEntity): Boolean {
        val current = _liveFavoriteKeys.value
        val next = if (item.key in current) current - item.key else current + item.key
        _liveFavoriteKeys.value = next
        // A fresh HashSet is stored rather than the set held in the flow, so the stored set and
        // the flow never share an instance.
        prefs.edit().putStringSet(KEY_LIVE_FAVORITES, HashSet(next)).apply()
        return item.key in next
    }

    suspend fun liveFavoriteItems(): List<CatalogItemEntity> {
        val keys = _liveFavoriteKeys.value.toList()
        // With no favorites the lookup is skipped and an empty list is returned.
        if (keys.isEmpty()) return emptyList()
        // Keys missing from the catalog or not of type live are dropped, and the rest are sorted
        // by title.
        return db.catalogDao().findByKeys(keys)
            .asSequence()
            .filter { it.type == "live" }
            .sortedBy { it.title }
            .toList()
    }

    suspend fun progress(key: String): WatchProgressEntity? = db.progressDao().find(key)

    companion object {
        private const val EPG_NOW_RAM_MAX = 128
        private const val EPG_SCHEDULE_RAM_MAX = 64
        private const val FIRST_PAGE_RAM_MAX = 12
        private const val GENRE_RELATED_RAM_MAX = 12
        private const val KEY_COMPLETE_SYNC_FINGERPRINT = "catalog_complete_sync_fingerprint"
        private const val KEY_LAST_LIVE_CATEGORY_ID = "last_live_category_id"
        private const val KEY_LAST_LIVE_CHANNEL_KEY = "last_live_channel_key"
        private const val KEY_LAST_SYNC_AT = "catalog_last_sync_at"
        private const val KEY_LIVE_FAVORITES = "live_favorite_channel_keys"
        private const val KEY_PROVISIONING_FINGERPRINT = "catalog_provisioning_fingerprint"
        private const val KEY_VERSION = "catalog_provisioning_version"
        private const val MOVIE_DETAILS_RAM_MAX = 24
        // 300000 ms is 5 minutes.
        private const val POPULAR_SEARCH_TTL_MS = 300000L
        private const val SERIES_DETAILS_RAM_MAX = 24
        // 21600000 ms is 6 × 60 × 60 × 1000, six hours.
        private const val SIX_HOURS = 21600000L
        // 43200000 ms is twelve hours.
        private const val TWELVE_HOURS = 43200000L
        // Matches 0 to 10 with at most one decimal digit. "7.5" and "10.0" pass, while "7.55" and
        // "10.5" fail.
        private val RATING_PATTERN = Regex("^(?:10(?:\\.0)?|[0-9](?:\\.[0-9])?)$")
    }
}
