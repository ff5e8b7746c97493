package br.com.torrevia.iptv.data.catalog

import android.content.Context
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

class CatalogRepository(private val db: TorreViaDatabase, context: Context) {
    companion object {
        /**
         * 12 hours, or 43,200,000 ms.
         */
        private const val EPISODE_TTL_MS = 12 * 60 * 60_000L
    }

    private val xtream = XtreamCatalogClient(db, context)
    private val epgRam = ConcurrentHashMap<String, EpgNow>()
    private val epgRamOrder = ConcurrentLinkedQueue<String>()

    suspend fun seriesEpisodes(
        p: IptvProvisioning,
        series: CatalogItemEntity,
        force: Boolean
    ): List<SeriesEpisodeEntity> {
        val cached = db.seriesEpisodeDao().bySeries(series.id)
        val updated = db.seriesEpisodeDao().lastUpdated(series.id) ?: 0L
        val fresh = System.currentTimeMillis() - updated < EPISODE_TTL_MS
        if (!force && cached.isNotEmpty() && fresh) return cached

        // Fetch failures fall back to the cached episodes; cancellation is still propagated.
        val fetched = runCatching { xtream.fetchSeriesEpisodes(p, series) }.getOrElse { e ->
            if (e is CancellationException) throw e
            emptyList()
        }
        // An empty result, whether from a failed fetch or a series with no episodes, returns the
        // cache and leaves stored rows untouched.
        if (fetched.isEmpty()) return cached

        // Clearing before the upsert drops episodes the server no longer lists.
        db.seriesEpisodeDao().clearSeries(series.id)
        db.seriesEpisodeDao().upsertAll(fetched)
        return fetched
    }

    fun cachedCurrentEpg(channel: CatalogItemEntity): EpgNow? {
        val key = channel.id.ifBlank { channel.epgChannelId }
        if (key.isBlank()) return null

        val now = System.currentTimeMillis()
        epgRam[key]?.let { current ->
            if (current.startMs <= now && current.endMs > now) return current
            // Only expired entries are evicted; an entry whose start is still ahead stays cached.
            if (current.endMs <= now) removeRam(epgRam, epgRamOrder, key)
        }

        return null
    }

    suspend fun currentEpg(p: IptvProvisioning, channel: CatalogItemEntity): EpgNow? {
        cachedCurrentEpg(channel)?.let { return it }

        val now = System.currentTimeMillis()
        val schedule = scheduleEpg(p, channel, limit = 4)
        // The end bound is exclusive, as in the cache check, so an entry ending exactly now is
        // skipped.
        return schedule.firstOrNull { now in it.startMs until it.endMs }
    }
}
