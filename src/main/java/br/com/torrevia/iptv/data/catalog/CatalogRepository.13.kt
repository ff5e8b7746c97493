/*
 * Prefetches the current programme for the first channels of a list in parallel, handing each
 * result to a callback, and keeps concurrent in-memory maps with matching key-order queues for EPG
 * data.
 */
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

  /**
   * Concurrent collections let parallel prefetch coroutines share this state without external
   * locking.
   */
  private val epgRam = ConcurrentHashMap<String, EpgNow>()
  private val epgScheduleRam = ConcurrentHashMap<String, List<EpgNow>>()
  private val epgRamOrder = ConcurrentLinkedQueue<String>()
  private val epgScheduleRamOrder = ConcurrentLinkedQueue<String>()

  /** Prefetch conservador de EPG, limitado a maxChannels canais. */
  suspend fun prefetchEpg(
    p: IptvProvisioning,
    channels: List<CatalogItemEntity>,
    maxChannels: Int = 60,
    onResult: (String, EpgNow?) -> Unit,
  ) = coroutineScope {
    // With 100 channels and the default 60, only indices 0..59 run, each in its own async child,
    // and a failure in one cancels the rest through coroutineScope.
    channels.take(maxChannels).map { ch ->
      async {
        val item = getCurrentProgram(p, ch)
        // Callbacks arrive in completion order, not list order, and can run concurrently, with a
        // null EpgNow passed through unchanged.
        onResult(ch.id, item)
      }
    }.awaitAll()
  }
}
