/*
 * Builds the football home schedule by requesting each day's agenda from today onward in parallel,
 * keeping only the days that load. The repository also holds volatile caches for competitions and
 * the home view, a mutex, a cache-owner string and a per-day cache map.
 */
package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballCompetitionDto
import br.com.torrevia.iptv.core.network.TorreViaApi
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class FootballRepository @Inject constructor(
    private val api: TorreViaApi,
    private val fastApi: TorreViaApi,
    private val sessionManager: SessionManager,
    private val channelRepository: ChannelRepository,
    private val recordingStore: FootballRecordingStore,
) {
    /**
     * Volatile so a value written on one thread is seen by coroutines running on other threads.
     */
    @Volatile
    private var competitionsCache: TimedValue<List<FootballCompetitionDto>>? = null

    @Volatile
    private var homeCache: TimedValue<FootballHomeUi>? = null

    private val homeMutex = Mutex()

    private val dayCache = ConcurrentHashMap<String, TimedValue<FootballDayUi>>()

    @Volatile
    private var cacheOwner: String? = null

    // Caminho legado: agrega a agenda dia a dia.
    private suspend fun legacyHome(token: String): FootballHomeUi = coroutineScope {
        // The range is inclusive, so MAX_WEEK_DAY + 1 days are requested, starting with today at
        // offset 0.
        val days = (0..MAX_WEEK_DAY).map { offset ->
            val day = FootballDates.today().plusDays(offset.toLong())
            async {
                // Each day's failure becomes a failed Result, so one bad day does not fail the
                // other requests.
                runCatching {
                    val response = api.footballDay(day.toString(), token)
                    // A not-ok response throws with the server message, or the fallback text when
                    // that message is blank.
                    check(response.ok) { response.message.ifBlank { "Agenda indisponível." } }
                    FootballDayUi(response.date, mapMatches(response.matches, resolveChannels = true))
                }
            }
        }.awaitAll().mapNotNull { it.getOrNull() }
        // Throws only when every day failed, rather than returning an empty agenda.
        check(days.isNotEmpty()) { "A agenda não retornou dados." }
        FootballHomeUi(days = days, generatedAt = nowMs().toString(), stale = false)
    }

    companion object
}
