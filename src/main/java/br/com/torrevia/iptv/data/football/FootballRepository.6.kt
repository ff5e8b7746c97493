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
    @Volatile
    private var competitionsCache: TimedValue<List<FootballCompetitionDto>>? = null

    @Volatile
    private var homeCache: TimedValue<FootballHomeUi>? = null

    private val homeMutex = Mutex()

    private val dayCache = ConcurrentHashMap<String, TimedValue<FootballDayUi>>()

    @Volatile
    private var cacheOwner: String? = null

    // Serves a fresh cached copy when allowed, otherwise fetches under a mutex,
    // falls back to the legacy source and to a stale copy, then refreshes the caches.
    // JSON único do bootstrap; a falha dele cai no caminho legado server-side.
    suspend fun home(forceRefresh: Boolean): Result<FootballHomeUi> = withContext(Dispatchers.IO) {
        ensureOwner()
        if (!forceRefresh) homeCache.fresh(15_000L)?.let {
            return@withContext Result.success(filterSuppressedHome(FootballHomePolicy.current(it)))
        }
        // Checked again under the lock so callers that queued behind a fetch reuse its result
        // instead of fetching again.
        homeMutex.withLock {
            (if (forceRefresh) null else homeCache.fresh(15_000L))?.let {
                return@withLock Result.success(filterSuppressedHome(FootballHomePolicy.current(it)))
            }
            val previous = homeCache?.value
            // Owner at fetch start; the result is cached only if it is still the same.
            val owner = cacheOwner
            // Without a token, a previously cached home is returned marked stale; only an empty
            // cache turns this into a failure.
            val token = runCatching { bearer() }.getOrElse {
                return@withLock previous?.let { value -> Result.success(value.copy(stale = true)) }
                    ?: Result.failure(it)
            }
            runCatching {
                val response = fastApi.footballBootstrap(token)
                if (!response.ok) {
                    error(response.message.ifBlank { "Bootstrap do Futebol indisponível." })
                }
                FootballHomePolicy.validate(response)
                FootballHomeUi(
                    days = response.days
                        .map { day -> FootballDayUi(day.date, mapMatches(day.matches, resolveChannels = true)) }
                        .sortedBy { it.date },
                    generatedAt = response.generatedAt,
                    stale = response.stale,
                ).also { home ->
                    if (response.competitions.isNotEmpty()) {
                        val timestamp = nowMs()
                        competitionsCache = TimedValue(
                            response.competitions
                                .map { competition ->
                                    competition.copy(
                                        countryName = FootballPtBr.countryName(competition.country),
                                    )
                                }
                                .sortedWith(compareBy(FootballCompetitionDto::countryName, FootballCompetitionDto::name)),
                            timestamp,
                        )
                        // Persists the same sorted list and timestamp just kept in memory.
                        persistCompetitions(competitionsCache!!.value, timestamp)
                    }
                }
            }.recoverCatching { legacyHome(token) }
                .recoverCatching { error ->
                    if (error is CancellationException) throw error
                    // Cancellation is rethrown above, so only real failures of both sources fall
                    // back to the last home, flagged stale.
                    previous?.copy(stale = true) ?: throw error
                }
                .mapCatching { reconcileSuppressedMatches(it) }
                .mapCatching(::filterHomeByLinkedChannel)
                .mapCatching(::filterSuppressedHome)
                .onSuccess { value ->
                    ensureOwner()
                    // If the owner changed while fetching, the result is still returned but
                    // neither cached nor persisted.
                    if (owner != cacheOwner) return@onSuccess
                    val timestamp = nowMs()
                    homeCache = TimedValue(value, timestamp)
                    persistHome(value, timestamp)
                    // Each day entry shares the home's timestamp, so they age together.
                    value.days.forEach { dayCache[it.date] = TimedValue(it, timestamp) }
                }
        }
    }

    // Caminho legado: agrega a agenda dia a dia.
    private suspend fun legacyHome(token: String): FootballHomeUi = coroutineScope {
        // The range is inclusive, so this issues MAX_WEEK_DAY + 1 parallel requests, starting
        // today.
        val days = (0..MAX_WEEK_DAY).map { offset ->
            val day = FootballDates.today().plusDays(offset.toLong())
            async {
                // A failing day is dropped rather than failing the whole week.
                runCatching {
                    val response = api.footballDay(day.toString(), token)
                    check(response.ok) { response.message.ifBlank { "Agenda indisponível." } }
                    FootballDayUi(response.date, mapMatches(response.matches, resolveChannels = true))
                }
            }
        }.awaitAll().mapNotNull { it.getOrNull() }
        // Fails only when every day failed, which lets the caller fall back to the stale copy.
        check(days.isNotEmpty()) { "A agenda não retornou dados." }
        // This path has no server timestamp, so local epoch milliseconds are used.
        FootballHomeUi(days = days, generatedAt = nowMs().toString(), stale = false)
    }

    companion object
}
