/*
 * Serves the app's live, movie and series catalog from a local database, and keeps it in step with
 * an Xtream provider and a metadata backend. Screens mostly observe DAO flows or call suspend
 * lookups, which sit behind small bounded in-memory caches for first pages, details, related
 * movies and EPG. Full syncs run under one mutex, record a provisioning fingerprint in
 * SharedPreferences, clear those caches and bump catalogRevision so observers reload. Ratings,
 * synopses and preview images come from the metadata API with a bearer token read fresh on each
 * call. Most network failures there become empty or null results, while coroutine cancellation is
 * rethrown.
 */
package br.com.torrevia.iptv.data.catalog

import android.content.Context
import android.content.SharedPreferences
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.database.FavoriteEntity
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.network.DistributedPreviewClaimRequest
import br.com.torrevia.iptv.core.network.DistributedPreviewClaimResponse
import br.com.torrevia.iptv.core.network.DistributedPreviewUploadResponse
import br.com.torrevia.iptv.core.network.MetadataBatchRequest
import br.com.torrevia.iptv.core.network.MetadataItemDto
import br.com.torrevia.iptv.core.network.MetadataLookupItem
import br.com.torrevia.iptv.core.network.SeekPreviewRequest
import br.com.torrevia.iptv.core.network.SeekPreviewResponse
import br.com.torrevia.iptv.core.network.TorreViaApi
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import coil.request.ImageRequest
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * bearerTokenProvider is called again for each API request, so a token that changes or goes blank
 * takes effect on the next call, and a null or blank token skips the request.
 */
class CatalogRepository(
    internal val db: TorreViaDatabase,
    private val xtream: XtreamCatalogClient,
    private val prefs: SharedPreferences,
    private val metadataApi: TorreViaApi,
    private val bearerTokenProvider: () -> String?
) {

    /**
     * Serialises runInitialSync and syncIfNeeded, so two full syncs never write the catalog at the
     * same time.
     */
    private val syncMutex = Mutex()
    // Primeira página por categoria em memória.
    private val firstPageRam = ConcurrentHashMap<String, List<CatalogItemEntity>>()
    /**
     * Movie and series details are cached separately, each keyed by catalog key and capped at 24
     * entries by putBoundedRam.
     */
    private val movieDetailsRam = ConcurrentHashMap<String, MovieDetails>()
    private val seriesDetailsRam = ConcurrentHashMap<String, MovieDetails>()
    private val genreRelatedRam = ConcurrentHashMap<String, List<CatalogItemEntity>>()
    /** Cache RAM pequeno e FIFO limitado. */
    private val epgRam = ConcurrentHashMap<String, EpgNow>()
    /**
     * Holds per-channel upcoming programme lists, while epgRam holds only the programme airing at
     * the moment it was cached.
     */
    private val epgScheduleRam = ConcurrentHashMap<String, List<EpgNow>>()
    /**
     * Each queue records insertion order for the map of the same name, and putBoundedRam evicts
     * from its head. A map and its queue must be cleared or updated together.
     */
    private val firstPageRamOrder = ConcurrentLinkedQueue<String>()
    private val movieDetailsRamOrder = ConcurrentLinkedQueue<String>()
    private val seriesDetailsRamOrder = ConcurrentLinkedQueue<String>()
    private val genreRelatedRamOrder = ConcurrentLinkedQueue<String>()
    private val epgRamOrder = ConcurrentLinkedQueue<String>()
    private val epgScheduleRamOrder = ConcurrentLinkedQueue<String>()
    /**
     * Progress and message of the visible initial sync. The background path in syncIfNeeded does
     * not update it.
     */
    private val _syncState = MutableStateFlow(CatalogSyncState())
    val syncState: StateFlow<CatalogSyncState> = _syncState.asStateFlow()
    /**
     * Bumped whenever stored catalog content or its classification changes, so observers can
     * reload lists that are not backed by a DAO flow.
     */
    internal val _catalogRevision = MutableStateFlow(0L)
    val catalogRevision: StateFlow<Long> = _catalogRevision.asStateFlow()
    /**
     * Loaded once from prefs and copied with toSet, then kept in step with prefs by
     * toggleLiveFavorite.
     */
    private val _liveFavoriteKeys = MutableStateFlow(
        prefs.getStringSet(KEY_LIVE_FAVORITES, emptySet())?.toSet().orEmpty()
    )
    val liveFavoriteKeys: StateFlow<Set<String>> = _liveFavoriteKeys.asStateFlow()
    /**
     * KEY_VERSION and KEY_PROVISIONING_VERSION hold the same preference name, so this starts from
     * the version the last sync wrote, or -1 when none did.
     */
    @Volatile private var syncedProvisioningVersion: Long = prefs.getLong(KEY_VERSION, -1L)

    private val popularSearchMutex = Mutex()
    /**
     * The popular-search cache is the list itself, the time it was filled, and the limit it was
     * built for. A request for more items than that limit misses the cache.
     */
    @Volatile private var popularSearchCache: List<CatalogItemEntity> = emptyList()
    @Volatile private var popularSearchCacheAt: Long = 0L
    @Volatile private var popularSearchCacheLimit: Int = 0
    /**
     * Cleared whenever item classification or the catalog changes, so special movie and series
     * lists are rebuilt from fresh rows.
     */
    internal val specialItemsCache = ConcurrentHashMap<String, List<CatalogItemEntity>>()
    /**
     * SupervisorJob keeps one failed upload from cancelling other uploads launched in this scope.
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
        // Only a key that is new to the map is queued. Replacing an existing value keeps its old
        // position, so eviction follows first insertion, not last use.
        if (cache.put(key, value) == null) order.offer(key)
        // Example with maxEntries 12: the 13th distinct key makes size 13, the head key is polled
        // and removed, and size returns to 12. A polled key already gone from the map removes
        // nothing, so the loop runs again.
        while (cache.size > maxEntries) {
            val oldest = order.poll() ?: break
            cache.remove(oldest)
        }
    }

    /**
     * Drops one key from both the map and its order queue, so the queue cannot later evict a key
     * that has since been reinserted.
     */
    private fun <V : Any> removeRam(
        cache: ConcurrentHashMap<String, V>,
        order: ConcurrentLinkedQueue<String>,
        key: String
    ) {
        cache.remove(key)
        order.remove(key)
    }

    private fun clearFirstPageRam() {
        firstPageRam.clear()
        firstPageRamOrder.clear()
    }

    /**
     * Every bounded RAM cache, plus specialItemsCache, is emptied after a sync, because all of
     * them may hold rows from the previous catalog.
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
        specialItemsCache.clear()
    }

    fun categories(type: String): Flow<List<CategoryEntity>> = db.categoryDao().observe(type)

    fun recent(type: String, limit: Int = 20): Flow<List<CatalogItemEntity>> = db.catalogDao().observeRecent(type, limit)

    fun firstPage(type: String, categoryId: String, limit: Int = 80): Flow<List<CatalogItemEntity>> =
        db.catalogDao().observeFirstPage(type, categoryId, limit)

    fun continueWatching(limit: Int = 20): Flow<List<WatchProgressEntity>> {
        // A zero or negative limit is raised to 1.
        val safeLimit = limit.coerceAtLeast(1)
        // One entry per series or movie, with legacy episode rows filled in from series_episodes.
        return ContinueWatchingFlow(db.progressDao().observeContinueWatchingCandidates(), this, safeLimit)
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

    fun lastLiveChannelKey(): String = prefs.getString(KEY_LAST_LIVE_CHANNEL_KEY, "").orEmpty()

    fun lastLiveCategoryId(): String = prefs.getString(KEY_LAST_LIVE_CATEGORY_ID, "").orEmpty()

    fun rememberLastLiveChannel(channel: CatalogItemEntity) {
        // Only live channels with a non-blank key are remembered, so lastLiveChannelKey returns
        // either "" or a live key.
        if (channel.type != "live" || channel.key.isBlank()) return
        prefs.edit()
            .putString(KEY_LAST_LIVE_CHANNEL_KEY, channel.key)
            .putString(KEY_LAST_LIVE_CATEGORY_ID, channel.categoryId)
            .apply()
    }

    fun isLiveFavorite(key: String): Boolean = key in _liveFavoriteKeys.value

    fun toggleLiveFavorite(item: CatalogItemEntity): Boolean {
        val current = _liveFavoriteKeys.value
        // The set is rebuilt rather than mutated, so the StateFlow emits a new value and earlier
        // readers keep their snapshot.
        val next = if (item.key in current) current - item.key else current + item.key
        _liveFavoriteKeys.value = next
        // A fresh HashSet copy is written, so prefs never holds the same instance as the flow
        // value.
        prefs.edit().putStringSet(KEY_LIVE_FAVORITES, HashSet(next)).apply()
        return item.key in next
    }

    suspend fun liveFavoriteItems(): List<CatalogItemEntity> {
        val keys = _liveFavoriteKeys.value.toList()
        // Skips the database query when there are no favorites.
        if (keys.isEmpty()) return emptyList()
        // Keys missing from the catalog or not of type live are dropped, and the rest are sorted
        // by title, ignoring case.
        return db.catalogDao().findByKeys(keys)
            .asSequence()
            .filter { it.type == "live" }
            .sortedWith(LiveFavoriteTitleComparator())
            .toList()
    }

    suspend fun progress(key: String): WatchProgressEntity? = db.progressDao().find(key)

    /** Same as [progress]; the movie screen reads the saved position through this name. */
    suspend fun progressFor(key: String): WatchProgressEntity? = progress(key)

    suspend fun progress(keys: Collection<String>): Map<String, WatchProgressEntity> {
        if (keys.isEmpty()) return emptyMap()
        // Duplicate keys are queried once. Keys with no saved progress are simply absent from the
        // map.
        return db.progressDao().findAll(keys.distinct()).associateBy { it.contentKey }
    }

    /** For episodes, use the series poster when it is set, otherwise the row's own poster. */
    suspend fun progressDisplayPoster(row: WatchProgressEntity): String? {
        // Costs one database read per call. Use progressDisplayPosters for lists.
        if (row.contentType == "episode" && row.seriesId.isNotBlank()) {
            val series = db.catalogDao().findById("series", row.seriesId)
            series?.poster?.takeIf { it.isNotBlank() }?.let { return it }
            return row.poster
        }
        return row.poster
    }

    /**
     * Resolves all series posters with a single findByIds query and returns a map from content key
     * to poster.
     */
    suspend fun progressDisplayPosters(rows: List<WatchProgressEntity>): Map<String, String> {
        if (rows.isEmpty()) return emptyMap()
        val seriesIds = rows.asSequence()
            .filter { it.contentType == "episode" && it.seriesId.isNotBlank() }
            .map { it.seriesId }
            .distinct()
            .toList()
        // Skips the query when no row is an episode with a series id.
        val seriesPoster = if (seriesIds.isEmpty()) emptyMap() else
            db.catalogDao().findByIds("series", seriesIds).associate { it.id to it.poster }
        return rows.associate { row ->
            val poster = if (row.contentType == "episode" && row.seriesId.isNotBlank()) {
                // A missing or blank series poster falls back to the row's own poster.
                seriesPoster[row.seriesId]?.takeIf { it.isNotBlank() } ?: row.poster
            } else {
                row.poster
            }
            row.contentKey to poster
        }
    }

    suspend fun isFavorite(key: String): Boolean = db.favoriteDao().exists(key)

    suspend fun toggleFavorite(item: CatalogItemEntity, isAdult: Boolean): Boolean {
        // The return value is the new state: false after removing an existing favorite, true after
        // adding one.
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

    suspend fun categoryName(type: String, id: String): String =
        db.categoryDao().find(type, id)?.name.orEmpty()

    suspend fun findById(type: String, id: String): CatalogItemEntity? =
        db.catalogDao().findById(type, id)

    suspend fun findByKey(key: String): CatalogItemEntity? =
        db.catalogDao().findByKey(key)

    suspend fun search(query: String, limit: Int = 100): List<CatalogItemEntity> {
        // Blank queries return nothing without touching the database, and other queries are
        // trimmed first.
        if (query.isBlank()) return emptyList()
        return db.catalogDao().searchVod(query.trim(), limit)
    }

    /**
     * Screens that know only the category name: the adult flag comes from [AdultContentPolicy].
     */
    suspend fun toggleFavorite(item: CatalogItemEntity, categoryName: String): Boolean =
        toggleFavorite(item, AdultContentPolicy.isAdult(item, categoryName))


    /**
     * Retorna as buscas mais populares do servidor e tenta converter o payload
     * para itens reais do catálogo local. Isso evita mostrar nomes vindos apenas
     * de popular_search quando o nome não existe no catálogo local.
     */
    suspend fun popularSearch(limit: Int = 10, forceRefresh: Boolean = false): List<CatalogItemEntity> {
        // Requests outside 1..30 are clamped, e.g. limit 50 is served as 30 and 0 as 1.
        val safeLimit = limit.coerceIn(1, 30)
        val now = System.currentTimeMillis()
        // Lock-free fast path. It hits only when the cache is non-empty, was built for at least
        // this many items, and is under POPULAR_SEARCH_TTL_MS (300,000 ms) old.
        if (!forceRefresh && popularSearchCache.isNotEmpty() && popularSearchCacheLimit >= safeLimit && now - popularSearchCacheAt < POPULAR_SEARCH_TTL_MS) {
            return popularSearchCache.take(safeLimit)
        }

        return popularSearchMutex.withLock {
            // The same check is repeated under the lock, so callers that queued behind a refresh
            // reuse its result instead of calling the API again.
            val nowInLock = System.currentTimeMillis()
            if (!forceRefresh && popularSearchCache.isNotEmpty() && popularSearchCacheLimit >= safeLimit && nowInLock - popularSearchCacheAt < POPULAR_SEARCH_TTL_MS) {
                return@withLock popularSearchCache.take(safeLimit)
            }

            val cached = popularSearchCache
            // Without a usable token, whatever was cached before is returned even if stale.
            val token = bearerTokenProvider()
                ?.takeIf { it.isNotBlank() }
                ?: return@withLock cached.take(safeLimit)

            // Falhas de rede caem no cache; cancelamento da coroutine é repassado.
            val response = runCatching {
                // At least 10 entries are requested, e.g. safeLimit 3 still asks for 10, so
                // entries that fail to match leave spares.
                metadataApi.searchPopular("Bearer $token", limit = maxOf(safeLimit, 10))
            }.getOrElse { error ->
                if (error is CancellationException) throw error
                null
            } ?: return@withLock cached.take(safeLimit)

            // A response not marked ok leaves the cache as it was and returns its previous
            // contents.
            if (!response.ok) return@withLock cached.take(safeLimit)

            val results = LinkedHashMap<String, CatalogItemEntity>()
            // Iteration follows descending opens, and LinkedHashMap keeps that order in the
            // result.
            for (item in response.items.sortedWith(PopularSearchOpensComparator())) {
                // The type is matched case-insensitively. Types other than movie and series are
                // never matched, so they are skipped.
                val type = item.contentType.lowercase()
                val matched = when (type) {
                    "movie" -> {
                        val contentKey = item.contentKey?.takeIf { it.isNotBlank() }
                        val byKey = contentKey?.let { db.catalogDao().findByKey(it)?.takeIf { row -> row.type == "movie" } }
                        // A key lookup is used first, but only if it finds a movie row. Otherwise
                        // the first VOD search hit titled exactly the same (case ignored) is
                        // taken.
                        byKey ?: db.catalogDao()
                            .searchVod(item.title, limit = 20)
                            .firstOrNull { row -> row.type == "movie" && row.title.equals(item.title, ignoreCase = true) }
                    }

                    "series" -> {
                        // Mesmo que o content_key aponte para outra coisa (temporada/episódio),
                        // só aceita uma linha do tipo série; senão procura a série pelo título.
                        val contentKey = item.contentKey?.takeIf { it.isNotBlank() }
                        val byKey = contentKey?.let { db.catalogDao().findByKey(it)?.takeIf { row -> row.type == "series" } }
                        byKey
                            ?: db.catalogDao()
                                .searchVod(item.title, limit = 30)
                                .firstOrNull { row -> row.type == "series" && row.title.equals(item.title, ignoreCase = true) }
                            ?: db.catalogDao()
                                .searchVod(item.title, limit = 30)
                                .firstOrNull { row -> row.type == "series" }
                    }

                    else -> null
                }

                if (matched != null) {
                    // The same catalog row may match several entries. The first one, with the
                    // most opens, keeps its place.
                    if (results[matched.key] == null) {
                        results[matched.key] = matched
                    }
                    // Stops scanning as soon as enough distinct catalog rows are collected.
                    if (results.size >= safeLimit) break
                }
            }

            val finalResults = results.values.toList()
            // Only a non-empty result replaces the cache. An all-miss response returns the old
            // cache instead of wiping it.
            if (finalResults.isNotEmpty()) {
                popularSearchCache = finalResults
                popularSearchCacheAt = nowInLock
                popularSearchCacheLimit = safeLimit
                finalResults.take(safeLimit)
            } else {
                cached.take(safeLimit)
            }
        }
    }

    suspend fun allLiveChannels(): List<CatalogItemEntity> =
        db.catalogDao().allLiveChannels()

    suspend fun page(
        type: String,
        categoryId: String,
        page: Int,
        pageSize: Int = 80
    ): List<CatalogItemEntity> {

        // pageSize is part of the key, so the same category page asked with different sizes is
        // cached separately.
        val cacheKey = "$type:$categoryId:$page:$pageSize"

        // Only page 0 is ever stored, so this check hits only for first pages.
        firstPageRam[cacheKey]?.let {
            return it
        }

        // The offset is page * pageSize, e.g. page 2 with size 80 reads rows 160 to 239.
        val rows = db.catalogDao().page(
            type,
            categoryId,
            pageSize,
            page * pageSize
        )

        // Later pages go straight to the database every time.
        if (page == 0) {
            putBoundedRam(
                cache = firstPageRam,
                order = firstPageRamOrder,
                key = cacheKey,
                value = rows,
                maxEntries = FIRST_PAGE_RAM_MAX
            )
        }

        return rows
    }

    suspend fun specialMovieItems(route: AppRoute): List<CatalogItemEntity> =
        specialItems(route, "movie")

    suspend fun specialSeriesItems(route: AppRoute): List<CatalogItemEntity> =
        specialItems(route, "series")


    private suspend fun prepareStoredClassification() {
        // When the client reports that it reclassified stored items, the special lists and
        // observers are invalidated.
        if (xtream.classifyStoredCatalog()) {
            specialItemsCache.clear()
            _catalogRevision.value += 1L
        }
    }

    suspend fun movieDetails(
        provisioning: IptvProvisioning,
        item: CatalogItemEntity
    ): MovieDetails {

        // A cache hit skips the provider, the metadata API and the classification refresh.
        movieDetailsRam[item.key]?.let {
            return it
        }

        // When the provider lookup fails, fall back to what the catalog row already holds.
        val provider = runCatching {
            xtream.fetchMovieDetails(provisioning, item)
        }.getOrElse {
            if (it is CancellationException) throw it
            MovieDetails(
                id = item.id,
                title = item.title,
                poster = item.poster,
                backdrop = item.backdrop,
                rating = item.rating,
                year = item.releaseYear
            )
        }

        // External metadata can fill blank fields and replace the rating before the result is
        // cached.
        val details = mergeExternalMetadata(item, provider)
        // Runs before caching so genre-based flags in the database follow the freshly fetched
        // genre.
        refreshClassificationFromDetails(item, details)

        putBoundedRam(
            cache = movieDetailsRam,
            order = movieDetailsRamOrder,
            key = item.key,
            value = details,
            maxEntries = MOVIE_DETAILS_RAM_MAX
        )

        return details
    }

    suspend fun seriesDetails(
        provisioning: IptvProvisioning,
        item: CatalogItemEntity,
    ): MovieDetails {
        // Same flow as movieDetails, but against the series cache and the series endpoint of the
        // provider.
        seriesDetailsRam[item.key]?.let { return it }
        val provider = runCatching { xtream.fetchSeriesDetails(provisioning, item) }
            .getOrElse {
                if (it is CancellationException) throw it
                // Fall back to the catalog entry's own data when the provider lookup fails.
                MovieDetails(
                    id = item.id,
                    title = item.title,
                    poster = item.poster,
                    backdrop = item.backdrop,
                    rating = item.rating,
                    year = item.releaseYear,
                )
            }
        val merged = mergeExternalMetadata(item, provider)
        refreshClassificationFromDetails(item, merged)
        putBoundedRam(seriesDetailsRam, seriesDetailsRamOrder, item.key, merged, SERIES_DETAILS_RAM_MAX)
        return merged
    }

    private suspend fun refreshClassificationFromDetails(
        item: CatalogItemEntity,
        details: MovieDetails,
    ) {
        // Items not stored locally are not reclassified.
        val existing = db.catalogDao().findByKey(item.key) ?: return
        val updated = xtream.storeClassificationMetadata(existing, details.genre)
        // The revision is also bumped when the caller's copy has different specialFlags from the
        // stored row, so screens holding a stale copy reload.
        if (updated || existing.specialFlags != item.specialFlags) {
            specialItemsCache.clear()
            _catalogRevision.value += 1
        }
    }

    // Builds a cache key, serves cached results, ranks genre categories by overlap,
    // fills the selection from category pages and external metadata, and stores the result.
    suspend fun relatedMoviesByGenre(
        item: CatalogItemEntity,
        details: MovieDetails,
        limit: Int
    ): List<CatalogItemEntity> {
        // Genres come only from the details, so a movie without a genre gets no related list.
        val targetGenres = genreTokens(details.genre)
        if (targetGenres.isEmpty() || limit <= 0) return emptyList()
        // The key holds the sorted genres and the limit, so the same movie asked with another
        // limit or genre set is cached apart.
        val cacheKey = item.key + "|" + targetGenres.sorted().joinToString(",") + "|" + limit + "|v1081"
        genreRelatedRam[cacheKey]?.let { return it }

        // Categories with blank names are dropped because their genres come from parsing the name.
        val categories = db.categoryDao().all("movie").asSequence()
            .filterNot { it.name.isBlank() }
            .toList()
        if (categories.isEmpty()) return emptyList()

        // Each category whose name maps to at least one target genre is kept, with the count of
        // shared genres as its overlap.
        val genreCategories = categories.mapNotNull { category ->
            val overlap = genresFromCategoryName(category.name).count { it in targetGenres }
            if (overlap > 0) RelatedGenreCategory(category, overlap) else null
        }.sortedWith(RelatedMoviesThenByStableHash(RelatedMoviesOverlapDescending(), this, item))

        val selected = LinkedHashMap<String, CatalogItemEntity>()
        // Stage 1: browse the genre-matching categories in their sorted order until the limit is
        // reached.
        genreCategories.forEachIndexed { index, genreCategory ->
            if (selected.size < limit) {
                // A full first page of 8 means the category has more rows, so one of the first
                // three pages is chosen by hash. For example, a hash of 14 gives 14 % 3 = 2 and an
                // offset of 16.
                val pageSize = 8
                val firstPage = db.catalogDao().page("movie", genreCategory.category.id, pageSize, 0)
                // Full first page: jump to a stable pseudo-random later page for variety
                val page = if (firstPage.size >= pageSize) {
                    val pageIndex = stablePositiveHash(item.key + "|" + genreCategory.category.id + "|" + index) % 3
                    db.catalogDao().page("movie", genreCategory.category.id, pageSize, pageIndex * pageSize)
                } else {
                    emptyList()
                }
                // If the chosen page is empty, the first page is used. Candidates are ordered by a
                // hash of both keys, so the same movie always sees the same picks.
                page.ifEmpty { firstPage }.asSequence()
                    .filterNot { it.key == item.key }
                    .filter { it.categoryId == genreCategory.category.id }
                    .sortedBy { stablePositiveHash(item.key + "|" + it.key) }
                    .forEach { candidate ->
                        if (selected.size < limit) selected.getOrPut(candidate.key) { candidate }
                    }
            }
        }

        // When stage 1 fills the limit, no metadata request is made.
        if (selected.size >= limit) {
            val result = selected.values.take(limit)
            putBoundedRam(genreRelatedRam, genreRelatedRamOrder, cacheKey, result, GENRE_RELATED_RAM_MAX)
            return result
        }

        // Stage 2 gathers up to 40 candidates from all movie categories, visited in a hash order
        // that depends on this movie.
        val seed = stablePositiveHash(item.key)
        val orderedCategories = categories.sortedBy { stablePositiveHash(item.key + "|" + it.id) }
        val candidates = LinkedHashMap<String, CatalogItemEntity>()
        orderedCategories.forEachIndexed { index, category ->
            if (candidates.size < 40) {
                val pageSize = 5
                // Example with seed 10 and index 1: (7 + 10) % 4 = 1, so the page at offset 5. If
                // index * 7 + seed overflows, the remainder can be negative, and coerceAtLeast(0)
                // turns it into page 0.
                val pageIndex = ((index * 7 + seed) % 4).coerceAtLeast(0)
                val page = db.catalogDao().page("movie", category.id, pageSize, pageIndex * pageSize)
                    .ifEmpty { db.catalogDao().page("movie", category.id, pageSize, 0) }
                page.asSequence()
                    .filterNot { it.key == item.key }
                    .filterNot { selected.containsKey(it.key) }
                    .filter { it.categoryId == category.id }
                    .forEach { candidate ->
                        if (candidates.size < 40) candidates.getOrPut(candidate.key) { candidate }
                    }
            }
        }

        val targetPrimary = targetGenres.firstOrNull()
        val scored = ArrayList<RelatedScored>()
        val source = candidates.values.toList()
        // Stage 3 scores at most two batches of 20 with external genres and ratings. Candidates
        // the metadata service does not find, or that share no target genre, are dropped.
        for (batch in source.chunked(20).take(2)) {
            val metadata = fetchExternalMetadataBatch(batch)
            batch.forEach { candidate ->
                val dto = metadata[candidate.key] ?: return@forEach
                val genres = genreTokens(dto.genre)
                if (genres.isEmpty()) return@forEach
                val overlap = genres.count { it in targetGenres }
                if (overlap <= 0) return@forEach
                // The IMDb rating is preferred, and the generic rating is used when that is blank.
                // Valid values are written back to the database for later grids.
                val rating = normalizedRating(dto.imdbRating.ifBlank { dto.rating })
                if (validRating(rating)) {
                    runCatching { db.catalogDao().updateRating(candidate.key, rating) }
                }
                // A candidate without a valid external rating keeps its stored rating and scores
                // 0.0 in the rating comparison.
                val rated = if (validRating(rating)) candidate.copy(rating = rating) else candidate
                scored += RelatedScored(
                    rated,
                    overlap,
                    targetPrimary != null && genres.contains(targetPrimary),
                    rating.toDoubleOrNull() ?: 0.0,
                    stablePositiveHash(item.key + "|" + candidate.key)
                )
            }
            // Stops after the first batch once there are twice as many picks as needed, to save
            // the second lookup.
            if (selected.size + scored.size >= limit * 2) break
        }

        // Scored entries are ordered by a match on the first target genre first, then more shared
        // genres, then higher rating, then a stable hash.
        scored.sortedWith(
            RelatedMoviesThenByTieBreaker(
                RelatedMoviesThenByRatingDescending(RelatedMoviesThenByOverlapDescending(RelatedMoviesPrimaryMatchDescending()))
            )
        ).forEach { entry ->
            if (selected.size < limit) selected.getOrPut(entry.item.key) { entry.item }
        }

        // Stage 4 tops up from the first 30 rows of each genre category when scoring still left
        // gaps.
        if (selected.size < limit) {
            for (genreCategory in genreCategories) {
                if (selected.size < limit) {
                    db.catalogDao().page("movie", genreCategory.category.id, 30, 0).asSequence()
                        .filterNot { it.key == item.key }
                        .filterNot { selected.containsKey(it.key) }
                        .filter { it.categoryId == genreCategory.category.id }
                        .forEach { candidate ->
                            if (selected.size < limit) selected.getOrPut(candidate.key) { candidate }
                        }
                }
            }
        }

        // Drops cached first pages, so later page() calls reread rows from the database, including
        // any ratings written above.
        if (selected.isNotEmpty()) {
            clearFirstPageRam()
        }
        // The result is cached even when short or empty, so a repeat call with the same key does
        // no more lookups.
        val result = selected.values.take(limit)
        putBoundedRam(genreRelatedRam, genreRelatedRamOrder, cacheKey, result, GENRE_RELATED_RAM_MAX)
        return result
    }

    private fun genresFromCategoryName(name: String): LinkedHashSet<String> {
        // Matching uses substrings of the normalized name, e.g. "Filmes de Ação e Aventura"
        // becomes "filmes de acao e aventura" and yields action and adventure.
        val normalized = normalizeGenre(name)
        return linkedSetOf<String>().apply {
            if (normalized.containsAnyTerm("acao", "action")) add("action")
            if (normalized.containsAnyTerm("aventura", "adventure")) add("adventure")
            if (normalized.containsAnyTerm("animacao", "animation", "anime")) add("animation")
            if (normalized.containsAnyTerm("biografia", "biography")) add("biography")
            if (normalized.containsAnyTerm("comedia", "comedy")) add("comedy")
            if (normalized.containsAnyTerm("crime")) add("crime")
            if (normalized.containsAnyTerm("documentario", "documentary")) add("documentary")
            if (normalized.containsAnyTerm("drama")) add("drama")
            if (normalized.containsAnyTerm("esporte", "sport")) add("sport")
            if (normalized.containsAnyTerm("familia", "family")) add("family")
            if (normalized.containsAnyTerm("fantasia", "fantasy")) add("fantasy")
            if (normalized.containsAnyTerm(
                    "ficcao cientifica",
                    "science fiction",
                    "sci-fi",
                    "sci fi"
                )
            ) add("sci-fi")
            if (normalized.containsAnyTerm("guerra", "war")) add("war")
            if (normalized.containsAnyTerm("historia", "history")) add("history")
            if (normalized.containsAnyTerm("terror", "horror")) add("horror")
            if (normalized.containsAnyTerm("misterio", "mystery")) add("mystery")
            if (normalized.containsAnyTerm("musical", "musica", "music")) add("music")
            if (normalized.containsAnyTerm("romance")) add("romance")
            if (normalized.containsAnyTerm("suspense", "thriller")) add("thriller")
            if (normalized.containsAnyTerm("faroeste", "western")) add("western")
        }
    }

    /**
     * A plain substring test, so a term also matches inside a longer word.
     */
    private fun String.containsAnyTerm(vararg terms: String): Boolean {
        return terms.any { contains(it) }
    }

    private suspend fun fetchExternalMetadataBatch(items: List<CatalogItemEntity>): Map<String, MetadataItemDto> {
        if (items.isEmpty()) {
            return emptyMap()
        }
        // No token means no lookup, and callers then see an empty map.
        val token = bearerTokenProvider()
            ?.takeIf { it.isNotBlank() }
            ?: return emptyMap()
        // Only the first 20 items are sent in one lookup request.
        val request = MetadataBatchRequest(
            items.take(20).map {
                MetadataLookupItem(
                    it.key,
                    it.type,
                    it.title,
                    it.releaseYear
                )
            }
        )
        // Failures yield an empty result, but cancellation is propagated.
        val response = runCatching {
            metadataApi.mediaMetadata("Bearer $token", request)
        }.onFailure {
            if (it is CancellationException) throw it
        }.getOrNull() ?: return emptyMap()
        // A response marked not ok is treated like a failure.
        if (!response.ok) {
            return emptyMap()
        }
        // Only entries the service found and that carry a key are returned, keyed by the catalog
        // key.
        return response.items
            .asSequence()
            .filter { it.found && it.key.isNotBlank() }
            .associateBy { it.key }
    }

    /**
     * Example: "Ação, Comédia / Drama" splits into three parts, normalizes to acao, comedia and
     * drama, and maps to action, comedy and drama, in that order.
     */
    private fun genreTokens(raw: String): LinkedHashSet<String> {
        if (raw.isBlank()) {
            return LinkedHashSet()
        }
        val result = linkedSetOf<String>()
        // Commas, slashes, pipes, semicolons and ampersands separate genres, and runs of them
        // count as one separator.
        raw.split(Regex("[,/|;&]+"))
            .map(::normalizeGenre)
            .filter { it.isNotBlank() }
            .forEach { token ->
                result += canonicalGenre(token)
            }
        return result
    }

    // Strips diacritics, lowercases and trims so genre names compare uniformly.
    private fun normalizeGenre(value: String): String {
        // NFD splits accented letters into base letter plus combining mark, and removing the marks
        // turns "ação" into "acao".
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase(Locale.ROOT)
            .trim()
    }

    // Maps English and Portuguese genre names to one canonical English genre.
    private fun canonicalGenre(value: String): String {
        // Tokens not listed are kept as normalized, so unknown genres can still match each other
        // by exact text.
        return when (value) {
            "esportes", "esporte", "sports", "sport" -> "sport"
            "suspense", "thriller" -> "thriller"
            "documentario", "documentary" -> "documentary"
            "action", "acao" -> "action"
            "comedy", "comedia" -> "comedy"
            "history", "historia" -> "history"
            "family", "familia" -> "family"
            "war", "guerra" -> "war"
            "horror", "terror" -> "horror"
            "mystery", "misterio" -> "mystery"
            "fantasy", "fantasia" -> "fantasy"
            "music", "musical", "musica" -> "music"
            "sci fi", "sci-fi", "ficcao cientifica", "science fiction" -> "sci-fi"
            "animacao", "animation", "anime" -> "animation"
            "adventure", "aventura" -> "adventure"
            "biography", "biografia" -> "biography"
            "crime" -> "crime"
            "drama" -> "drama"
            "romance" -> "romance"
            "western", "faroeste" -> "western"
            else -> value
        }
    }

    internal fun stablePositiveHash(value: String): Int {
        // Clearing the sign bit keeps the value non-negative, e.g. -5 becomes 2147483643.
        // String.hashCode is fixed for a given string, so orders built from it repeat across runs.
        return value.hashCode() and Int.MAX_VALUE
    }

    // Fetches missing ratings for up to 20 movies/series, stores them and returns them by key.
    suspend fun enrichRatings(items: List<CatalogItemEntity>): Map<String, String> {
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return emptyMap()
        // Only movies and series without a valid rating are sent, each key once, at most 20.
        val candidates = items
            .asSequence()
            .filter { it.type == "movie" || it.type == "series" }
            .filterNot { validRating(it.rating) }
            .distinctBy { it.key }
            .take(20)
            .toList()
        if (candidates.isEmpty()) return emptyMap()

        // Any exception from the call but a cancellation yields an empty map, so nothing is stored.
        val response = runCatching {
            metadataApi.mediaMetadata(
                "Bearer $token",
                MetadataBatchRequest(
                    items = candidates.map { item ->
                        MetadataLookupItem(
                            key = item.key,
                            type = item.type,
                            title = item.title,
                            releaseYear = item.releaseYear
                        )
                    }
                )
            )
        }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: return emptyMap()
        if (!response.ok) return emptyMap()

        val ratings = linkedMapOf<String, String>()
        response.items.forEach { item ->
            val rating = item.imdbRating.takeIf { it.isNotBlank() } ?: item.rating
            // Ratings are stored trimmed but not reformatted, so "7,5" is stored as "7,5", unlike
            // normalizedRating, which would give "7.5".
            val cleanRating = rating.trim()
            if (item.key.isNotBlank() && validRating(cleanRating)) {
                ratings[item.key] = cleanRating
                runCatching { db.catalogDao().updateRating(item.key, cleanRating) }
            }
        }
        // Cached first pages get the new ratings in place, so they need not be reread.
        if (ratings.isNotEmpty()) applyRatingsToPageCache(ratings)
        return ratings
    }

    private suspend fun mergeExternalMetadata(item: CatalogItemEntity, provider: MovieDetails): MovieDetails {
        // A provider result with a valid rating, a plot and a cast is used as is, without an
        // external request.
        val hasLocalQuality = validRating(provider.rating) && provider.plot.isNotBlank() && provider.cast.isNotBlank()
        if (hasLocalQuality) return provider.copy(rating = normalizedRating(provider.rating))
        // When the lookup yields nothing, only the rating is normalized, e.g. "8" becomes "8.0"
        // and an invalid value becomes "".
        val meta = fetchExternalMetadata(item) ?: return provider.copy(rating = normalizedRating(provider.rating))
        val externalRating = normalizedRating(meta.imdbRating.ifBlank { meta.rating })
        if (validRating(externalRating)) {
            runCatching { db.catalogDao().updateRating(item.key, externalRating) }
            applyRatingsToPageCache(mapOf(item.key to externalRating))
        }
        // Provider fields win when not blank. Blank ones fall back to external metadata, and
        // title, poster, backdrop and year finally to the catalog row.
        return provider.copy(
            title = provider.title.ifBlank { meta.title.ifBlank { item.title } },
            poster = provider.poster.ifBlank { meta.poster.ifBlank { item.poster } },
            backdrop = provider.backdrop.ifBlank { meta.backdrop.ifBlank { item.backdrop } },
            plot = provider.plot.ifBlank { meta.synopsis },
            rating = if (validRating(externalRating)) externalRating else normalizedRating(provider.rating),
            year = provider.year.ifBlank { meta.year.ifBlank { item.releaseYear } },
            duration = provider.duration.ifBlank { meta.duration },
            genre = provider.genre.ifBlank { meta.genre },
            director = provider.director.ifBlank { meta.director },
            cast = provider.cast.ifBlank { meta.cast },
        )
    }

    /**
     * Um único batch de lookup para o item.
     * Retorna null sem token, em caso de falha ou se o item não foi encontrado.
     */
    private suspend fun fetchExternalMetadata(item: CatalogItemEntity): MetadataItemDto? {
        // Lê o token de forma síncrona; token ausente ou vazio não consulta a API.
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return null
        val response = runCatching {
            metadataApi.mediaMetadata(
                "Bearer $token",
                MetadataBatchRequest(listOf(MetadataLookupItem(item.key, item.type, item.title, item.releaseYear))),
            )
        }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: return null
        // Returns only an entry for this exact key that the service marked found.
        return response.items.firstOrNull { it.key == item.key && it.found }
    }

    /**
     * Aplica ratings sobre o mapa em RAM da primeira página.
     * Por categoria, recria a lista somente se algum item realmente mudou.
     */
    private fun applyRatingsToPageCache(ratings: Map<String, String>) {
        if (ratings.isEmpty()) return
        // Entries are keyed by page cache keys. Each list is replaced only if at least one rating
        // changed, and writing an existing key during iteration is allowed by ConcurrentHashMap.
        for ((categoryId, items) in firstPageRam) {
            var changed = false
            val updated = items.map { item ->
                val rating = ratings[item.key]
                if (rating != null && rating != item.rating) {
                    changed = true
                    item.copy(rating = rating)
                } else {
                    item
                }
            }
            // Unchanged lists keep their identity, so nothing is rewritten needlessly.
            if (changed) {
                firstPageRam[categoryId] = updated
            }
        }
    }

    // Nota numérica acima de 0 e até 10, aceitando vírgula como separador decimal.
    private fun validRating(value: String) =
        value.trim().replace(',', '.').matches(RATING_PATTERN) &&
            value.trim().replace(',', '.').toDoubleOrNull()?.let { it > 0.0 && it <= 10.0 } == true

    /**
     * Valid ratings are reformatted to one decimal with a dot, e.g. "7,5" becomes "7.5" and "10"
     * becomes "10.0". Invalid input becomes "".
     */
    private fun normalizedRating(value: String) =
        if (validRating(value)) value.trim().replace(',', '.').toDouble().let { parsed ->
            String.format(Locale.US, "%.1f", parsed)
        } else ""

    /**
     * Envia o frame em segundo plano; tenta de novo uma vez após uma pausa e
     * desiste se o token mudar entre as tentativas.
     */
    fun uploadResumeFrame(
        playback: PlaybackTarget,
        position: Long,
        captured: Long,
        bytes: ByteArray
    ) {
        // The token is taken once here. Each attempt compares against it, so a logout or account
        // switch stops the upload.
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return
        if (playback.contentId.isBlank()) return
        // Frames over RESUME_UPLOAD_MAX_BYTES (250,000 bytes) are dropped without any request.
        if (bytes.size > RESUME_UPLOAD_MAX_BYTES) return
        // Returns at once. The upload runs in resumeUploadScope, and the caller gets no result.
        resumeUploadScope.launch {
            repeat(RESUME_UPLOAD_MAX_ATTEMPTS) { attempt ->
                if (bearerTokenProvider() != token) return@launch
                val uploaded = runCatching {
                    val type = "text/plain".toMediaType()
                    metadataApi.uploadResumeFrame(
                        "Bearer $token",
                        playback.type.toRequestBody(type),
                        playback.contentId.toRequestBody(type),
                        position.toString().toRequestBody(type),
                        captured.toString().toRequestBody(type),
                        MultipartBody.Part.createFormData(
                            "frame",
                            "frame.jpg",
                            bytes.toRequestBody("image/jpeg".toMediaType())
                        )
                    )
                }.getOrNull()
                if (uploaded?.ok == true) {
                    return@launch
                }
                // The pause comes only after the first failure. With two attempts, nothing waits
                // after the last one.
                if (attempt == 0) delay(RESUME_UPLOAD_RETRY_DELAY_MS)
            }
        }
    }

    /**
     * Coil: requisição autenticada ao servidor. [retry] entra na URL.
     */
    fun resumeFrameModel(context: Context, row: WatchProgressEntity, retry: Int = 0): Any? {
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return null
        // A row without a content id has no frame to ask for, so null is returned.
        if (row.contentId.isBlank()) return null
        val baseUrl = "https://media-backend.example/".trimEnd('/') + "/"
        val url = baseUrl +
            "api/v1/resume_frame.php?" +
            "content_type=" + android.net.Uri.encode(row.contentType) +
            "&content_id=" + android.net.Uri.encode(row.contentId) +
            "&position_ms=" + row.positionMs +
            "&v=" + row.updatedAt +
            "&retry=" + retry
        // The cache key holds a SHA-256 hex digest of the token, not the token itself, so each
        // account's images are cached apart.
        val tokenDigest = MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // updatedAt is in both URL and cache key, so a newer progress row loads a new frame. retry
        // changes only the URL, not the cache key.
        val versionedKey = "resume:$tokenDigest:${row.contentKey}:${row.updatedAt}"
        return ImageRequest.Builder(context)
            .data(url)
            .addHeader("Authorization", "Bearer $token")
            .memoryCacheKey(versionedKey)
            .diskCacheKey(versionedKey)
            .build()
    }

    // Each preview call returns null instead of throwing, except on cancellation. The bearer token
    // is read again on every call, so a changed token applies to the next request.
    suspend fun seekPreview(
        playback: PlaybackTarget,
        durationMs: Long,
        positionMs: Long
    ): SeekPreviewResponse? {
        // Previews exist only for movies and episodes. Live and other types return null without a
        // request.
        if (playback.type != "movie" && playback.type != "episode") return null
        if (playback.contentId.isBlank()) return null
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return null
        return runCatching {
            metadataApi.seekPreview(
                authorization = "Bearer $token",
                request = SeekPreviewRequest(
                    type = playback.type,
                    contentId = playback.contentId,
                    extension = playback.containerExt,
                    title = playback.title,
                    seriesTitle = playback.seriesTitle,
                    seasonNumber = playback.seasonNumber,
                    episodeNumber = playback.episodeNumber,
                    generateIfMissing = true,
                    durationMs = durationMs.coerceAtLeast(0),
                    targetMs = positionMs.coerceAtLeast(0)
                )
            )
        }.getOrElse { e ->
            // Cancellation must propagate; other failures yield null
            if (e is CancellationException) throw e
            null
        }
    }

    suspend fun distributedPreviewClaim(
        playback: PlaybackTarget,
        durationMs: Long,
        positionMs: Long
    ): DistributedPreviewClaimResponse? {
        if (playback.type != "movie" && playback.type != "episode") return null
        // A claim needs a known positive duration. Zero or negative durations return null.
        if (playback.contentId.isBlank() || durationMs <= 0) return null
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return null
        return runCatching {
            metadataApi.distributedPreviewClaim(
                authorization = "Bearer $token",
                request = DistributedPreviewClaimRequest(
                    type = playback.type,
                    contentId = playback.contentId,
                    extension = playback.containerExt,
                    title = playback.title,
                    seriesTitle = playback.seriesTitle,
                    seasonNumber = playback.seasonNumber,
                    episodeNumber = playback.episodeNumber,
                    durationMs = durationMs,
                    targetMs = positionMs.coerceAtLeast(0)
                )
            )
        }.getOrElse { e ->
            if (e is CancellationException) throw e
            null
        }
    }

    suspend fun uploadDistributedPreviewFrame(
        leaseToken: String,
        jpegBytes: ByteArray
    ): DistributedPreviewUploadResponse? {
        // A blank lease or an empty frame is rejected before the token is read.
        if (leaseToken.isBlank() || jpegBytes.isEmpty()) return null
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return null
        return runCatching {
            metadataApi.distributedPreviewUpload(
                "Bearer $token",
                leaseToken.toRequestBody("text/plain".toMediaType()),
                MultipartBody.Part.createFormData(
                    name = "frame",
                    filename = "frame.jpg",
                    body = jpegBytes.toRequestBody("image/jpeg".toMediaType())
                )
            )
        }.getOrElse { e ->
            if (e is CancellationException) throw e
            null
        }
    }

    suspend fun seriesEpisodes(
        provisioning: IptvProvisioning,
        series: CatalogItemEntity,
        force: Boolean = false
    ): List<SeriesEpisodeEntity> {
        // Both the cached episodes and the last update time are read on every call, even when
        // force is set.
        val cached = db.seriesEpisodeDao().bySeries(series.id)
        val updated = db.seriesEpisodeDao().lastUpdated(series.id) ?: 0L
        val fresh = System.currentTimeMillis() - updated < EPISODE_TTL_MS
        // Cached episodes under EPISODE_TTL_MS (12 hours) old are returned without asking the
        // provider.
        if (!force && cached.isNotEmpty() && fresh) return cached

        // Fetch failures fall back to the cached episodes; cancellation is still propagated.
        val fetched = runCatching { xtream.fetchSeriesEpisodes(provisioning, series) }.getOrElse { e ->
            if (e is CancellationException) throw e
            emptyList()
        }
        // An empty fetch, whether failed or truly empty, keeps the old episodes, even when they
        // are stale or force was set.
        if (fetched.isEmpty()) return cached

        // The old rows are cleared before the insert, so episodes missing from the new feed do not
        // linger.
        db.seriesEpisodeDao().clearSeries(series.id)
        db.seriesEpisodeDao().upsertAll(fetched)
        return fetched
    }

    fun cachedCurrentEpg(channel: CatalogItemEntity): EpgNow? {
        // The channel id is the key, and epgChannelId is used only when the id is blank.
        // scheduleEpg uses the same key.
        val key = channel.id.ifBlank { channel.epgChannelId }
        if (key.isBlank()) return null

        val now = System.currentTimeMillis()
        epgRam[key]?.let { current ->
            if (current.startMs <= now && current.endMs > now) return current
            // An ended programme is evicted. One that has not started yet stays cached but is not
            // returned.
            if (current.endMs <= now) removeRam(epgRam, epgRamOrder, key)
        }

        return null
    }

    suspend fun currentEpg(provisioning: IptvProvisioning, channel: CatalogItemEntity): EpgNow? {
        cachedCurrentEpg(channel)?.let { return it }

        val now = System.currentTimeMillis()
        val schedule = scheduleEpg(provisioning, channel, limit = 4)
        // Four upcoming entries are enough to cover now. Null means nothing in the schedule is
        // airing at this moment.
        return schedule.firstOrNull { now in it.startMs until it.endMs }
    }

  /** Próximos programas do canal: primeiro RAM, depois banco local, por fim o feed Xtream. */
  suspend fun scheduleEpg(
    provisioning: IptvProvisioning,
    channel: CatalogItemEntity,
    limit: Int = 5,
  ): List<EpgNow> {
    val key = channel.id.ifBlank { channel.epgChannelId }
    if (key.isBlank()) return emptyList()
    val now = System.currentTimeMillis()
    // RAM serves only when it still has at least limit unfinished programmes. A shorter list falls
    // through to the database, and a list with none left is evicted.
    epgScheduleRam[key]?.let { cached ->
      val fresh = cached.asSequence().filter { it.endMs > now }.take(limit).toList()
      if (fresh.size >= limit) return fresh
      if (fresh.isEmpty()) removeRam(epgScheduleRam, epgScheduleRamOrder, key)
    }
    val dao = db.epgDao()
    val local = dao.schedule(key, now, limit)
    // Local rows are returned without any network call, and also refill both EPG caches.
    if (local.isNotEmpty()) {
      return local.map { EpgNow(it.title, it.description, it.startMs, it.endMs) }
        .also {
          putBoundedRam(epgScheduleRam, epgScheduleRamOrder, key, it, maxEntries = EPG_SCHEDULE_RAM_MAX)
          it.firstOrNull { item -> item.startMs <= now && item.endMs > now }
            ?.let { current -> putBoundedRam(epgRam, epgRamOrder, key, current, maxEntries = EPG_NOW_RAM_MAX) }
        }
    }
    // Reached only when both RAM and the database have nothing upcoming for this channel.
    val rows = runCatching { xtream.fetchEpg(channel, provisioning) }
      .getOrElse { e ->
        // Cancelamento continua propagando; outras falhas viram lista vazia.
        if (e is CancellationException) throw e
        emptyList()
      }
    // All fetched rows are stored, including ended ones. Only the returned list drops finished
    // programmes.
    if (rows.isNotEmpty()) dao.upsertAll(rows)
    // Upcoming programmes are sorted by start time and cut to limit.
    val result = rows
      .filter { row -> row.endMs > now }
      .sortedWith(ScheduleEpgStartMsAscending())
      .take(limit)
      .map { row -> EpgNow(row.title, row.description, row.startMs, row.endMs) }
    if (result.isNotEmpty()) putBoundedRam(epgScheduleRam, epgScheduleRamOrder, key, result, maxEntries = EPG_SCHEDULE_RAM_MAX)
    // The programme airing now, if any, also goes into epgRam, so cachedCurrentEpg can answer
    // without a suspend call.
    result.firstOrNull { it.startMs <= now && it.endMs > now }
      ?.let { putBoundedRam(epgRam, epgRamOrder, key, it, maxEntries = EPG_NOW_RAM_MAX) }
    return result
  }

    /**
     * Prefetch conservador de EPG, limitado a maxChannels canais: one channel at a time, results
     * keyed by channel key.
     */
    suspend fun prefetchEpg(
        provisioning: IptvProvisioning,
        channels: List<CatalogItemEntity>,
        maxChannels: Int = 60,
        onResult: (String, EpgNow?) -> Unit,
    ) = prefetchEpgChannels(channels, maxChannels, provisioning, onResult)

    suspend fun hasInitialCatalog(provisioning: IptvProvisioning): Boolean {
        if (!provisioning.isXtreamReady) return false
        val currentFingerprint = provisioningFingerprint(provisioning)
        // A different version or fingerprint in prefs means the stored catalog belongs to other
        // provisioning, so it does not count.
        if (prefs.getLong(KEY_PROVISIONING_VERSION, -1L) != provisioning.version) return false
        if (prefs.getString(KEY_PROVISIONING_FINGERPRINT, "") != currentFingerprint) return false
        // A full sync recorded for this exact fingerprint is trusted without counting rows.
        if (prefs.getString(KEY_COMPLETE_SYNC_FINGERPRINT, "") == currentFingerprint) {
            prepareStoredClassification()
            return true
        }
        // A previous sync that stored any live, movie or series item counts as a complete catalog.
        val fullRefreshCompleted =
            prefs.getLong(KEY_LAST_SYNC_AT, 0L) > 0L &&
                (db.catalogDao().count("live") > 0 ||
                    db.catalogDao().count("movie") > 0 ||
                    db.catalogDao().count("series") > 0)
        // Only a recorded sync time plus stored items of some type upgrades the catalog to
        // complete. The fingerprint is then saved so the next check skips the counts.
        if (!fullRefreshCompleted) return false

        prefs.edit()
            .putString(KEY_COMPLETE_SYNC_FINGERPRINT, currentFingerprint)
            .apply()
        prepareStoredClassification()
        return true
    }

    suspend fun runInitialSync(provisioning: IptvProvisioning): Result<Unit> {
        // An unready provisioning is reported through syncState as well as the returned failure,
        // so observers see the message.
        if (!provisioning.isXtreamReady) {
            val message = "Seu acesso ainda não está pronto. Tente novamente mais tarde."
            _syncState.value = CatalogSyncState(false, 0, "", message)
            return Result.failure(IllegalStateException(message))
        }
        val result = runCatching {
            syncMutex.withLock {
                // The check runs inside the lock, so a caller queued behind another sync returns
                // once that sync has filled the catalog. syncState is then left unchanged.
                if (hasInitialCatalog(provisioning)) return@withLock
                _syncState.value = CatalogSyncState(true, 6, "Preparando seus canais, filmes e séries...")
                xtream.syncAll(provisioning) { progress, message -> _syncState.value = CatalogSyncState(true, progress, message) }
                // Prefs are written only after syncAll returns. A failure or cancellation mid-sync
                // leaves the old fingerprints, so the next check sees the catalog as incomplete.
                syncedProvisioningVersion = provisioning.version
                val currentFingerprint = provisioningFingerprint(provisioning)
                prefs.edit()
                    .putLong(KEY_PROVISIONING_VERSION, provisioning.version)
                    .putString(KEY_PROVISIONING_FINGERPRINT, currentFingerprint)
                    .putString(KEY_COMPLETE_SYNC_FINGERPRINT, currentFingerprint)
                    .putLong(KEY_LAST_SYNC_AT, System.currentTimeMillis())
                    .apply()
                // Caches are cleared before the revision bump, so observers reacting to the bump
                // read fresh rows.
                clearBoundedRamCaches()
                _catalogRevision.value += 1L
                _syncState.value = CatalogSyncState(false, 100, "Conteúdo carregado")
            }
        }
        // runCatching also catches cancellation. It is rethrown here after clearing the message
        // and keeping the current progress.
        result.onFailure { error ->
            if (error is CancellationException) {
                _syncState.value = CatalogSyncState(false, _syncState.value.progress, "")
                throw error
            }
            // Failures keep progress at 8 or more, and the message comes from CatalogLoadMessages.
            _syncState.value = CatalogSyncState(
                false,
                _syncState.value.progress.coerceAtLeast(8),
                "",
                CatalogLoadMessages.failure("", error)
            )
        }
        return result
    }

    suspend fun syncIfNeeded(provisioning: IptvProvisioning, force: Boolean = false) {
        if (!provisioning.isXtreamReady) return
        val storedVersion = prefs.getLong(KEY_PROVISIONING_VERSION, -1L)
        val storedFingerprint = prefs.getString(KEY_PROVISIONING_FINGERPRINT, "").orEmpty()
        val currentFingerprint = provisioningFingerprint(provisioning)
        val lastSyncAt = prefs.getLong(KEY_LAST_SYNC_AT, 0L)
        // A sync counts as fresh for CATALOG_SYNC_FRESH_MS (6 hours). A recorded time of 0 is
        // never fresh.
        val syncFresh = System.currentTimeMillis() - lastSyncAt < CATALOG_SYNC_FRESH_MS
        val completeSyncFingerprint = prefs.getString(KEY_COMPLETE_SYNC_FINGERPRINT, "").orEmpty()
        // A catalog counts as complete when the last full sync matched this provisioning, or when
        // an earlier sync of the same provisioning left any stored items behind.
        val hasCompleteSync = completeSyncFingerprint == currentFingerprint ||
            (
                storedVersion == provisioning.version &&
                storedFingerprint == currentFingerprint &&
                prefs.getLong(KEY_LAST_SYNC_AT, 0L) > 0L &&
                (
                    db.catalogDao().count(MEDIA_TYPE_LIVE) > 0 ||
                    db.catalogDao().count(MEDIA_TYPE_MOVIE) > 0 ||
                    db.catalogDao().count(MEDIA_TYPE_SERIES) > 0
                )
            )

        // All conditions must hold to skip the sync. force, a provisioning change or an older sync
        // each lead to a full background sync.
        if (
            !force &&
            storedVersion == provisioning.version &&
            storedFingerprint == currentFingerprint &&
            hasCompleteSync &&
            syncFresh
        ) {
            prepareStoredClassification()
            return
        }

        // The skip decision is made outside the lock. Two callers that both decide to sync will
        // run syncAll one after the other.
        syncMutex.withLock {
            // A background refresh shows no progress.
            xtream.syncAll(provisioning, ignoreSyncProgress)
            syncedProvisioningVersion = provisioning.version
            prefs.edit()
                .putLong(KEY_PROVISIONING_VERSION, provisioning.version)
                .putString(KEY_PROVISIONING_FINGERPRINT, currentFingerprint)
                .putString(KEY_COMPLETE_SYNC_FINGERPRINT, currentFingerprint)
                .putLong(KEY_LAST_SYNC_AT, System.currentTimeMillis())
                .apply()
            clearBoundedRamCaches()
            _catalogRevision.value += 1
        }
    }

    private fun provisioningFingerprint(provisioning: IptvProvisioning): String {
        // Server case and surrounding spaces are ignored, username spaces are trimmed, and the
        // version is included, so a version change alone changes the fingerprint.
        val raw = "${provisioning.server.trim().lowercase()}|${provisioning.username.trim()}|${provisioning.version}"
        val bytes = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
        return bytes.joinToString("") { byte -> "%02x".format(byte) }
    }

    /** Fetches missing ratings for the given posters; the grid reads them back from the database. */
    suspend fun refreshRatings(items: List<CatalogItemEntity>) {
        // The returned map is dropped, but enrichRatings still writes the database and the cached
        // first pages.
        enrichRatings(items)
    }

    companion object {
        const val MEDIA_TYPE_LIVE = "live"
        const val MEDIA_TYPE_MOVIE = "movie"
        const val MEDIA_TYPE_SERIES = "series"

        /**
         * Caps for the bounded RAM caches, counted in keys, not bytes.
         */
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
        /**
         * Same preference name as KEY_VERSION, so both read and write one value.
         */
        private const val KEY_PROVISIONING_VERSION = "catalog_provisioning_version"
        private const val MOVIE_DETAILS_RAM_MAX = 24
        private const val POPULAR_SEARCH_TTL_MS = 300000L
        private const val SERIES_DETAILS_RAM_MAX = 24
        private const val SIX_HOURS = 21600000L
        private const val TWELVE_HOURS = 43200000L
        /**
         * Accepts 0 to 9 with at most one decimal digit, or 10 and 10.0. validRating then also
         * rejects 0, so "0.0" and "10.5" fail.
         */
        private val RATING_PATTERN = Regex("^(?:10(?:\\.0)?|[0-9](?:\\.[0-9])?)$")
        private const val RESUME_UPLOAD_MAX_BYTES = 250_000
        private const val RESUME_UPLOAD_MAX_ATTEMPTS = 2
        private const val RESUME_UPLOAD_RETRY_DELAY_MS = 1_500L
        /**
         * 12 * 60 * 60,000 ms is 12 hours, the episode freshness window used by seriesEpisodes.
         */
        private const val EPISODE_TTL_MS = 12 * 60 * 60_000L
        private const val CATALOG_SYNC_FRESH_MS = 6 * 60 * 60 * 1000L
    }
}

/** A movie category that shares genres with the item, ranked by [overlap]. */
internal data class RelatedGenreCategory(val category: CategoryEntity, val overlap: Int)

/** A related-movie candidate with the keys its ranking compares. */
internal data class RelatedScored(
    val item: CatalogItemEntity,
    val overlap: Int,
    val primaryMatch: Boolean,
    val rating: Double,
    val tieBreaker: Int
)
