package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.network.TorreViaApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CatalogRepository(
    private val db: TorreViaDatabase,
    private val metadataApi: TorreViaApi,
    private val bearerTokenProvider: () -> String?
) {
    private val popularSearchMutex = Mutex()
    /**
     * Volatile so the lock-free check in popularSearch sees the list and timestamp written inside
     * the lock.
     */
    @Volatile private var popularSearchCacheAt: Long = 0L
    @Volatile private var popularSearchCache: List<CatalogItemEntity> = emptyList()

    /**
     * Retorna as buscas mais populares do servidor e tenta converter o payload
     * para itens reais do catálogo local. Isso evita mostrar nomes vindos apenas
     * de popular_search quando o nome não existe no catálogo local.
     */
    suspend fun popularSearch(limit: Int = 10, forceRefresh: Boolean = false): List<CatalogItemEntity> {
        // Out-of-range limits are clamped: 0 becomes 1 and 50 becomes 30.
        val safeLimit = limit.coerceIn(1, 30)
        val now = System.currentTimeMillis()
        // Fresh for 5 minutes (300000 ms). An empty cache always counts as stale.
        if (!forceRefresh && popularSearchCache.isNotEmpty() && now - popularSearchCacheAt < 5 * 60 * 1000L) {
            return popularSearchCache.take(safeLimit)
        }

        return popularSearchMutex.withLock {
            val nowInLock = System.currentTimeMillis()
            // Checked again after taking the lock, because another caller may have refreshed the
            // cache while this one waited.
            if (!forceRefresh && popularSearchCache.isNotEmpty() && nowInLock - popularSearchCacheAt < 5 * 60 * 1000L) {
                return@withLock popularSearchCache.take(safeLimit)
            }

            val cached = popularSearchCache
            val token = bearerTokenProvider()
                ?.takeIf { it.isNotBlank() }
                ?: return@withLock cached.take(safeLimit)

            // Falhas de rede caem no cache; cancelamento da coroutine é repassado.
            val response = runCatching {
                // Asks for at least 10 entries, since entries that match nothing in the catalog
                // are dropped.
                metadataApi.searchPopular("Bearer $token", limit = maxOf(safeLimit, 10))
            }.getOrElse { error ->
                if (error is CancellationException) throw error
                null
            } ?: return@withLock cached.take(safeLimit)

            if (!response.ok) return@withLock cached.take(safeLimit)

            val results = LinkedHashMap<String, CatalogItemEntity>()
            // Iteration follows descending searchCount, and LinkedHashMap keeps that order in the
            // result.
            for (item in response.items.sortedByDescending { it.searchCount }) {
                val type = item.contentType.lowercase()
                val matched = when (type) {
                    "movie" -> {
                        val contentKey = item.contentKey?.takeIf { it.isNotBlank() }
                        val byKey = contentKey?.let { db.catalogDao().findByKey(it)?.takeIf { row -> row.type == "movie" } }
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
                    // highest count, keeps its place.
                    if (results[matched.key] == null) {
                        results[matched.key] = matched
                    }
                    if (results.size >= safeLimit) break
                }
            }

            val finalResults = results.values.toList()
            // An empty match list leaves the previous cache and its timestamp untouched.
            if (finalResults.isNotEmpty()) {
                popularSearchCache = finalResults
                popularSearchCacheAt = nowInLock
                finalResults.take(safeLimit)
            } else {
                cached.take(safeLimit)
            }
        }
    }

    companion object
}
