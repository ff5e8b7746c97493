package br.com.torrevia.iptv.data.football

import android.content.SharedPreferences
import br.com.torrevia.iptv.core.network.FootballCompetitionDto
import br.com.torrevia.iptv.core.network.FootballSnapshotResponse
import br.com.torrevia.iptv.core.network.TorreViaApi
import com.squareup.moshi.JsonAdapter
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps football data in memory with its fetch time and writes the latest value of each kind to
 * SharedPreferences under versioned keys.
 */
class FootballRepository private constructor() {

    @Volatile internal var competitionsCache: TimedValue<List<FootballCompetitionDto>>? = null
    @Volatile private var homeCache: TimedValue<FootballHomeUi>? = null
    @Volatile private var snapshotCache: TimedValue<FootballSnapshotResponse>? = null
    internal lateinit var api: TorreViaApi
    private lateinit var prefs: SharedPreferences

    // Independent diary caches.
    internal val dayCache = ConcurrentHashMap<String, TimedValue<FootballDayUi>>()
    internal val calendarCache = ConcurrentHashMap<String, TimedValue<FootballCalendarUi>>()
    internal val scheduleCache = ConcurrentHashMap<String, TimedValue<FootballCalendarUi>>()
    internal val standingsCache = ConcurrentHashMap<Int, TimedValue<FootballStandingsUi>>()

    private lateinit var homeAdapter: JsonAdapter<FootballHomeUi>
    private lateinit var competitionsAdapter: JsonAdapter<List<FootballCompetitionDto>>
    private lateinit var dayAdapter: JsonAdapter<FootballDayUi>
    private lateinit var calendarAdapter: JsonAdapter<FootballCalendarUi>
    private lateinit var standingsAdapter: JsonAdapter<FootballStandingsUi>

    companion object {
        // 15_000 ms is 15 s. The calendar window is 300_000 ms (5 min) and standings is 180_000 ms
        // (3 min).
        const val HOME_FRESH_MS = 15_000L
        const val CALENDAR_FRESH_MS = 5 * 60_000L
        const val STANDINGS_FRESH_MS = 3 * 60_000L

        private const val HOME_KEY = "fs_home_json_v12_channel_cache"
        private const val HOME_TIME_KEY = "fs_home_at_v12_channel_cache"
        private const val COMPETITIONS_KEY = "fs_competitions_json_v7_ptbr"
        private const val COMPETITIONS_TIME_KEY = "fs_competitions_at_v7_ptbr"
        private const val DAY_KEY = "fs_day_json_v12_channel_cache"
        private const val DAY_TIME_KEY = "fs_day_at_v12_channel_cache"
        private const val DAY_DATE_KEY = "fs_day_date_v12_channel_cache"
        private const val CALENDAR_KEY = "fs_calendar_json_v7_ptbr"
        private const val CALENDAR_TIME_KEY = "fs_calendar_at_v7_ptbr"
        private const val CALENDAR_COMP_KEY = "fs_calendar_key_v7_ptbr"
        private const val STANDINGS_KEY = "fs_standings_json_v7_ptbr"
        private const val STANDINGS_TIME_KEY = "fs_standings_at_v7_ptbr"
        private const val STANDINGS_COMP_KEY = "fs_standings_competition_v7_ptbr"
    }

    suspend fun snapshot(forceRefresh: Boolean = false): Result<Unit> = withContext(Dispatchers.IO) {
        ensureOwner()
        // The snapshot has its own 30-second window, separate from HOME_FRESH_MS, so a fresh
        // snapshot skips the network call even if Home is stale.
        if (!forceRefresh && snapshotCache.fresh(30_000L) != null) return@withContext Result.success(Unit)
        runCatching {
            val response = api.footballSnapshot(bearer())
            if (!response.ok) error(response.message.ifBlank { "Snapshot do Futebol indispon\u00c3\u00advel." })
            val time = nowMs()
            // The memory cache is set before hydrating and persisting, so readers see the new
            // snapshot even if persisting fails.
            snapshotCache = TimedValue(response, time)
            hydrateSnapshot(response, time)
            persistSnapshot(response, time)
            Unit
        }.recoverCatching { error ->
            // A falha só é propagada quando não há snapshot nem Home em cache.
            if (error is CancellationException) throw error
            // Cancellation is rethrown first, so a cancelled call is never turned into success by
            // cached data.
            if (snapshotCache?.value == null && homeCache?.value == null) throw error
            Unit
        }
    }

    /**
     * Failures from serialization or prefs come back in the Result instead of being thrown.
     * apply() writes to disk asynchronously.
     */
    private fun persistHome(value: FootballHomeUi, savedAt: Long) = runCatching {
        prefs.edit().putString(HOME_KEY, homeAdapter.toJson(value)).putLong(HOME_TIME_KEY, savedAt).apply()
    }

    private fun persistCompetitions(value: List<FootballCompetitionDto>, savedAt: Long) = runCatching {
        prefs.edit().putString(COMPETITIONS_KEY, competitionsAdapter.toJson(value)).putLong(COMPETITIONS_TIME_KEY, savedAt).apply()
    }

    private fun persistDay(value: FootballDayUi, savedAt: Long) = runCatching {
        // Only one day is persisted, so saving a new date overwrites the previous one.
        prefs.edit().putString(DAY_DATE_KEY, value.date).putString(DAY_KEY, dayAdapter.toJson(value)).putLong(DAY_TIME_KEY, savedAt).apply()
    }

    private fun persistCalendar(value: FootballCalendarUi, savedAt: Long) = runCatching {
        // The stored key must match the memory cache key: competitionId 7 with month m gives
        // "7|m".
        prefs.edit().putString(CALENDAR_COMP_KEY, "${value.competitionId}|${value.month}").putString(CALENDAR_KEY, calendarAdapter.toJson(value)).putLong(CALENDAR_TIME_KEY, savedAt).apply()
    }

    private fun persistStandings(value: FootballStandingsUi, savedAt: Long) = runCatching {
        prefs.edit().putInt(STANDINGS_COMP_KEY, value.competitionId).putString(STANDINGS_KEY, standingsAdapter.toJson(value)).putLong(STANDINGS_TIME_KEY, savedAt).apply()
    }

    fun cachedHome(): FootballHomeUi? {
        ensureOwner()
        // A Home em cache é devolvida marcada como velha quando passou do prazo.
        return homeCache?.let {
            val current = filterSuppressedHome(FootballHomePolicy.current(it.value))
            // An expired Home is still returned, flagged stale, so the UI can show it while
            // refreshing.
            if (it.fresh(HOME_FRESH_MS) == null) current.copy(stale = true) else current
        }
    }

    fun cachedCompetitions(): List<FootballCompetitionDto> {
        ensureOwner()
        // Returns an empty list, never null, when nothing is cached.
        return competitionsCache?.value.orEmpty()
    }
    /**
     * These getters ignore age. Use the is*Fresh checks to decide whether to refetch.
     */
    fun cachedDay(date: String): FootballDayUi? = dayCache[date]?.value
    fun cachedCalendar(competitionId: Int, month: String): FootballCalendarUi? = calendarCache["$competitionId|$month"]?.value
    fun cachedSchedule(month: String): FootballCalendarUi? = scheduleCache[month]?.value
    fun cachedStandings(competitionId: Int): FootballStandingsUi? = standingsCache[competitionId]?.value

    fun isHomeFresh(): Boolean {
        ensureOwner()
        return homeCache.fresh(HOME_FRESH_MS) != null
    }

    fun isScheduleFresh(month: String): Boolean = scheduleCache[month].fresh(CALENDAR_FRESH_MS) != null
    fun isCalendarFresh(competitionId: Int, month: String): Boolean = calendarCache["$competitionId|$month"].fresh(CALENDAR_FRESH_MS) != null
    fun isStandingsFresh(competitionId: Int): Boolean = standingsCache[competitionId].fresh(STANDINGS_FRESH_MS) != null
}
