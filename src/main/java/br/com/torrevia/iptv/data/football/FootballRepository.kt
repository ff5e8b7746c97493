package br.com.torrevia.iptv.data.football

import android.content.SharedPreferences
import android.util.Log
import br.com.torrevia.iptv.core.network.FootballCompetitionDto
import br.com.torrevia.iptv.core.network.FootballJsonAdapterFactory
import br.com.torrevia.iptv.core.network.FootballSnapshotResponse
import br.com.torrevia.iptv.core.network.TorreViaApi
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex

/**
 * Each cache is scoped to a hashed owner derived from cacheScopeProvider, which defaults to the
 * bearer token (null becomes empty), so cached data follows the signed-in profile. fastApi
 * defaults to api.
 */
class FootballRepository(
    private val api: TorreViaApi,
    private val fastApi: TorreViaApi = api,
    private val catalog: CatalogRepository,
    private val prefs: SharedPreferences,
    private val bearerTokenProvider: () -> String?,
    private val cacheScopeProvider: () -> String = { bearerTokenProvider().orEmpty() }
) {
    @Volatile private var competitionsCache: TimedValue<List<FootballCompetitionDto>>? = null
    @Volatile private var homeCache: TimedValue<FootballHomeUi>? = null
    @Volatile private var lastHomeAttempt: Long = 0L
    @Volatile private var snapshotCache: TimedValue<FootballSnapshotResponse>? = null

    private val competitionsMutex = Mutex()
    private val homeMutex = Mutex()
    private val dayMutex = Mutex()
    private val calendarMutex = Mutex()
    private val scheduleMutex = Mutex()
    private val standingsMutex = Mutex()
    private val detailSummaryMutex = Mutex()
    private val detailLineupsMutex = Mutex()
    private val detailStatisticsMutex = Mutex()
    private val dayCache = ConcurrentHashMap<String, TimedValue<FootballDayUi>>()
    private val calendarCache = ConcurrentHashMap<String, TimedValue<FootballCalendarUi>>()
    private val scheduleCache = ConcurrentHashMap<String, TimedValue<FootballCalendarUi>>()
    private val standingsCache = ConcurrentHashMap<Int, TimedValue<FootballStandingsUi>>()
    private val detailCache = ConcurrentHashMap<String, TimedValue<FootballMatchDetailUi>>()
    private val channelConfiguredCache = ConcurrentHashMap<String, TimedValue<Boolean>>()
    private val matchChannelTraceState = ConcurrentHashMap<String, String>()
    private val suppressedNoChannelMatches = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    private val moshi = Moshi.Builder()
        .add(FootballJsonAdapterFactory())
        .add(KotlinJsonAdapterFactory())
        .build()

    private val homeAdapter: JsonAdapter<FootballHomeUi> = moshi.adapter(FootballHomeUi::class.java)
    private val competitionsAdapter: JsonAdapter<List<FootballCompetitionDto>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, FootballCompetitionDto::class.java)
    )
    private val dayAdapter: JsonAdapter<FootballDayUi> = moshi.adapter(FootballDayUi::class.java)
    private val calendarAdapter: JsonAdapter<FootballCalendarUi> = moshi.adapter(FootballCalendarUi::class.java)
    private val standingsAdapter: JsonAdapter<FootballStandingsUi> = moshi.adapter(FootballStandingsUi::class.java)
    private val snapshotAdapter: JsonAdapter<FootballSnapshotResponse> =
        moshi.adapter(FootballSnapshotResponse::class.java)

    // Starts empty. A SHA-256 hex digest is always 64 characters, so the first ensureOwner call
    // always runs the owner switch.
    @Volatile private var cacheOwner: String = ""

    init {
        // This must run before the restores, so that prefs left by a different owner are cleared
        // before anything is read from them.
        ensureOwner()
        restoreSuppressedMatches()
        restorePersistentCache()
    }

    // Synchronized so concurrent callers cannot both run the clear-and-stamp sequence.
    @Synchronized
    private fun ensureOwner() {
        // Only the hash is stored in prefs, never the raw scope value.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(cacheScopeProvider().toByteArray(Charsets.UTF_8))
            .joinToString("") { value -> "%02x".format(value) }

        if (cacheOwner == digest) return

        // Nunca exibir dados em memória de outro perfil dentro do mesmo processo.
        suppressedNoChannelMatches.clear()
        invalidateFootballCache()

        // Prefs can still match when only the process restarted. In that case the persisted cache
        // and suppressed ids are kept for the same owner.
        val prefsOwner = prefs.getString("home_owner_v7", "")
        if (prefsOwner != digest) {
            // clear() removes every key in this prefs file, including the suppressed-match set,
            // not just the cache keys.
            prefs.edit()
                .clear()
                .putString("home_owner_v7", digest)
                .apply()
        }
        cacheOwner = digest
        // Resetting this lets the new owner load home right away.
        lastHomeAttempt = 0L
    }

    private fun restoreSuppressedMatches() {
        suppressedNoChannelMatches.clear()
        prefs.getStringSet(KEY_SUPPRESSED_NO_CHANNEL_IDS, emptySet())
            .orEmpty()
            .map { matchId -> matchId.trim() }
            .filter { matchId -> matchId.isNotBlank() }
            .forEach { matchId -> suppressedNoChannelMatches += matchId }
    }

    private fun persistSuppressedMatches() {
        // The concurrent set is copied so later changes to it do not reach the set handed to the
        // editor.
        prefs.edit()
            .putStringSet(KEY_SUPPRESSED_NO_CHANNEL_IDS, HashSet(suppressedNoChannelMatches))
            .apply()
    }

    // Ids are trimmed, and blank ids are ignored. Prefs are written only when the set actually
    // changed.
    private fun suppressNoChannelMatch(matchId: String) {
        val normalized = matchId.trim()
        if (normalized.isBlank()) return
        if (suppressedNoChannelMatches.add(normalized)) {
            persistSuppressedMatches()
            Log.i("TorreViaFootballLink", "HOME_SUPPRESS match=$normalized")
        }
    }

    private fun restoreSuppressedMatch(matchId: String) {
        val normalized = matchId.trim()
        if (normalized.isBlank()) return
        if (suppressedNoChannelMatches.remove(normalized)) {
            persistSuppressedMatches()
            Log.i("TorreViaFootballLink", "HOME_RESTORE match=$normalized")
        }
    }

    // Suppressed matches are removed from every day, and a day is kept even if it ends up with no
    // matches. An empty set returns the same instance.
    private fun filterSuppressedHome(value: FootballHomeUi): FootballHomeUi {
        if (suppressedNoChannelMatches.isEmpty()) return value

        return value.copy(
            days = value.days.map { day ->
                day.copy(
                    matches = day.matches.filterNot { row ->
                        suppressedNoChannelMatches.contains(row.match.id)
                    }
                )
            }
        )
    }

    // Keys carry a version suffix, so renaming one leaves older stored entries unread.
    companion object {
        private const val KEY_HOME_JSON = "fs_home_json_v12_channel_cache"
        private const val KEY_HOME_AT = "fs_home_at_v12_channel_cache"
        private const val KEY_COMPETITIONS_JSON = "fs_competitions_json_v7_ptbr"
        private const val KEY_COMPETITIONS_AT = "fs_competitions_at_v7_ptbr"
        private const val KEY_DAY_JSON = "fs_day_json_v12_channel_cache"
        private const val KEY_DAY_AT = "fs_day_at_v12_channel_cache"
        private const val KEY_DAY_DATE = "fs_day_date_v12_channel_cache"
        private const val KEY_CALENDAR_JSON = "fs_calendar_json_v7_ptbr"
        private const val KEY_CALENDAR_AT = "fs_calendar_at_v7_ptbr"
        private const val KEY_CALENDAR_KEY = "fs_calendar_key_v7_ptbr"
        private const val KEY_STANDINGS_JSON = "fs_standings_json_v7_ptbr"
        private const val KEY_STANDINGS_AT = "fs_standings_at_v7_ptbr"
        private const val KEY_STANDINGS_COMPETITION = "fs_standings_competition_v7_ptbr"
        private const val KEY_SNAPSHOT_JSON = "fs_snapshot_json_v11_fast_detail"
        private const val KEY_SNAPSHOT_AT = "fs_snapshot_at_v11_fast_detail"
        private const val KEY_SUPPRESSED_NO_CHANNEL_IDS = "fs_suppressed_no_channel_v1"
        private const val HOME_TTL_MS = 15_000L
        private const val SNAPSHOT_TTL_MS = 30_000L
        private const val DETAIL_TTL_MS = 20_000L
        private const val CHANNEL_LINK_TTL_MS = 60_000L
        /**
         * This is 6 × 60 × 60,000 = 21,600,000 ms, which is 6 hours.
         */
        private const val COMPETITIONS_TTL_MS = 6 * 60 * 60_000L
        private const val DAY_TTL_MS = 45_000L
        private const val CALENDAR_TTL_MS = 5 * 60_000L
        private const val STANDINGS_TTL_MS = 3 * 60_000L
        private const val SCHEDULE_TTL_MS = 5 * 60_000L
    }
}
