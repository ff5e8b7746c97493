package br.com.torrevia.iptv.data.catalog

import android.content.Context
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class CatalogRepository(
  context: Context,
) {

  private val db = TorreViaDatabase.get(context)
  private val xtream = XtreamCatalogClient()

  /** Cache RAM pequeno e FIFO limitado. */
  private val epgRam = ConcurrentHashMap<String, EpgNow>()
  private val epgScheduleRam = ConcurrentHashMap<String, List<EpgNow>>()
  private val epgRamOrder = ConcurrentLinkedQueue<String>()
  private val epgScheduleRamOrder = ConcurrentLinkedQueue<String>()

  /** Próximos programas do canal: primeiro RAM, depois banco local, por fim o feed Xtream. */
  suspend fun scheduleEpg(
    p: IptvProvisioning,
    channel: CatalogItemEntity,
    limit: Int = 5,
  ): List<EpgNow> {
    // The channel id is the key, and epgChannelId is used only when id is blank.
    val key = channel.id.ifBlank { channel.epgChannelId }
    if (key.isBlank()) return emptyList()
    val now = System.currentTimeMillis()
    epgScheduleRam[key]?.let { cached ->
      val fresh = cached.asSequence().filter { it.endMs > now }.take(limit).toList()
      if (fresh.size >= limit) return fresh
      // A fully expired entry is dropped. A partial one stays until a later result overwrites it.
      if (fresh.isEmpty()) removeRam(epgScheduleRam, epgScheduleRamOrder, key)
    }
    val dao = db.epgDao()
    val local = dao.schedule(key, now, limit)
    if (local.isNotEmpty()) {
      return local.map { EpgNow(it.title, it.description, it.startMs, it.endMs) }
        .also {
          putBoundedRam(epgScheduleRam, epgScheduleRamOrder, key, it, maxEntries = 64)
          it.firstOrNull { item -> item.startMs <= now && item.endMs > now }
            ?.let { current -> putBoundedRam(epgRam, epgRamOrder, key, current, maxEntries = 128) }
        }
    }
    val rows = runCatching { xtream.fetchEpg(p, channel) }
      .getOrElse { e ->
        // Cancelamento continua propagando; outras falhas viram lista vazia.
        if (e is CancellationException) throw e
        emptyList()
      }
    // Every fetched row is stored, including programs that have already ended, before filtering.
    if (rows.isNotEmpty()) dao.upsertAll(rows)
    val result = rows
      .filter { row -> row.endMs > now }
      .sortedBy { it.startMs }
      .take(limit)
      .map { row -> EpgNow(row.title, row.description, row.startMs, row.endMs) }
    // Empty results are not cached, so the next call queries again.
    if (result.isNotEmpty()) putBoundedRam(epgScheduleRam, epgScheduleRamOrder, key, result, maxEntries = 64)
    result.firstOrNull { it.startMs <= now && it.endMs > now }
      ?.let { putBoundedRam(epgRam, epgRamOrder, key, it, maxEntries = 128) }
    return result
  }

  /** Prefetch conservador de EPG, limitado a maxChannels canais. */
  suspend fun prefetchEpg(
    p: IptvProvisioning,
    channels: List<CatalogItemEntity>,
    maxChannels: Int = 60,
    onResult: (String, EpgNow?) -> Unit,
  ) = coroutineScope {
    // Only the first maxChannels channels are fetched, all concurrently. onResult runs from
    // separate coroutines in completion order and is keyed by ch.id.
    channels.take(maxChannels).map { ch ->
      async {
        val item = getCurrentProgram(p, ch)
        onResult(ch.id, item)
      }
    }.awaitAll()
  }
}
