/*
 * Keeps football data (home, snapshot, competitions, monthly schedules and per-competition
 * calendars, standings and match details) in memory, with a copy of the last entry of each kind in
 * SharedPreferences, all scoped to a SHA-256 digest of the current cache scope. Construction
 * settles that owner, then reloads the suppressed match ids and the stored JSON. Public loaders
 * serve a cached entry while it is within its TTL, otherwise fetch from TorreViaApi, fall back to
 * an older copy when the fetch fails, and write the result back to both stores. Home data passes
 * through one pipeline: bootstrap or legacy fetch, a recheck of suppressed matches, then removal
 * of matches without a resolved channel and of suppressed ids. Nearly every public entry point
 * calls ensureOwner first, so a profile switch wipes the caches before anything is read.
 */
package br.com.torrevia.iptv.data.football

import android.content.SharedPreferences
import android.util.Log
import br.com.torrevia.iptv.BuildConfig
import br.com.torrevia.iptv.core.network.FootballCalendarResponse
import br.com.torrevia.iptv.core.network.FootballChannelDto
import br.com.torrevia.iptv.core.network.FootballCompetitionDto
import br.com.torrevia.iptv.core.network.FootballJsonAdapterFactory
import br.com.torrevia.iptv.core.network.FootballMatchDto
import br.com.torrevia.iptv.core.network.FootballSnapshotResponse
import br.com.torrevia.iptv.core.network.FootballTeamDto
import br.com.torrevia.iptv.core.network.NetworkFactory
import br.com.torrevia.iptv.core.network.TorreViaApi
import br.com.torrevia.iptv.core.performance.IsoTimestamp
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/** Lets the top-level extension files of this package name the cache entry without qualifying it. */
internal typealias TimedValue<T> = FootballRepository.TimedValue<T>

/**
 * Caches are scoped by cacheScopeProvider(), which by default is the bearer token itself, so with
 * the default a new token counts as a new owner and clears every cache. fastApi defaults to api
 * and is the one used for bootstrap and per-match channel calls.
 */
class FootballRepository(
    internal val api: TorreViaApi,
    internal val fastApi: TorreViaApi = api,
    private val catalog: CatalogRepository,
    private val prefs: SharedPreferences,
    private val bearerTokenProvider: () -> String?,
    private val cacheScopeProvider: () -> String = { bearerTokenProvider().orEmpty() }
) {
    // savedAtMs is the nowMs() time of the store, or the timestamp read back from preferences; a
    // missing timestamp reads as 0, which makes a restored entry stale at once while its value
    // stays readable.
    internal data class TimedValue<T>(val value: T, val savedAtMs: Long)

    // Each single-value cache is @Volatile and is replaced as a whole, never mutated, so readers
    // on other threads see either the old entry or the new one.
    @Volatile internal var competitionsCache: TimedValue<List<FootballCompetitionDto>>? = null
    @Volatile private var homeCache: TimedValue<FootballHomeUi>? = null
    @Volatile private var lastHomeAttempt: Long = 0L
    @Volatile private var snapshotCache: TimedValue<FootballSnapshotResponse>? = null

    // One mutex per kind of load; in this class only home() takes homeMutex, and the internal ones
    // are visible to other code of the module so it can serialize its own loads.
    internal val competitionsMutex = Mutex()
    private val homeMutex = Mutex()
    internal val dayMutex = Mutex()
    internal val calendarMutex = Mutex()
    internal val scheduleMutex = Mutex()
    internal val standingsMutex = Mutex()
    internal val detailSummaryMutex = Mutex()
    internal val detailLineupsMutex = Mutex()
    internal val detailStatisticsMutex = Mutex()
    // Key formats: dayCache by date string, calendarCache by "competitionId|month", scheduleCache
    // by month, standingsCache by competition id.
    internal val dayCache = ConcurrentHashMap<String, TimedValue<FootballDayUi>>()
    internal val calendarCache = ConcurrentHashMap<String, TimedValue<FootballCalendarUi>>()
    internal val scheduleCache = ConcurrentHashMap<String, TimedValue<FootballCalendarUi>>()
    internal val standingsCache = ConcurrentHashMap<Int, TimedValue<FootballStandingsUi>>()
    internal val detailCache = ConcurrentHashMap<String, TimedValue<FootballMatchDetailUi>>()
    // Fixture id to the last channelConfigured flag the server reported, with the time it was
    // recorded.
    private val channelConfiguredCache = ConcurrentHashMap<String, TimedValue<Boolean>>()
    // Fixture id to the last trace signature of matchChannels, so a log line is written only when
    // the outcome for that match changes.
    private val matchChannelTraceState = ConcurrentHashMap<String, String>()
    // Concurrent set of match ids hidden from Home because they had no channel; it is mirrored to
    // preferences on every change.
    private val suppressedNoChannelMatches = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    // Moshi consults factories in the order they are added, so FootballJsonAdapterFactory gets the
    // first chance at each type and the reflective Kotlin factory handles what it declines.
    private val moshi = Moshi.Builder()
        .add(FootballJsonAdapterFactory())
        .add(KotlinJsonAdapterFactory())
        .build()

    // Adapters are built once and reused for every persist and restore.
    private val homeAdapter: JsonAdapter<FootballHomeUi> = moshi.adapter(FootballHomeUi::class.java)
    private val competitionsAdapter: JsonAdapter<List<FootballCompetitionDto>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, FootballCompetitionDto::class.java)
    )
    private val dayAdapter: JsonAdapter<FootballDayUi> = moshi.adapter(FootballDayUi::class.java)
    private val calendarAdapter: JsonAdapter<FootballCalendarUi> = moshi.adapter(FootballCalendarUi::class.java)
    private val standingsAdapter: JsonAdapter<FootballStandingsUi> = moshi.adapter(FootballStandingsUi::class.java)
    private val snapshotAdapter: JsonAdapter<FootballSnapshotResponse> =
        moshi.adapter(FootballSnapshotResponse::class.java)

    // Starts empty, which never equals a 64-character hex digest, so the first ensureOwner call
    // always runs a full reset.
    @Volatile private var cacheOwner: String = ""

    // Runs after the property initializers above it, so the caches, adapters and cacheOwner
    // already exist; ensureOwner must come first so that preferences of another owner are cleared
    // before the restores read them.
    init {
        ensureOwner()
        restoreSuppressedMatches()
        restorePersistentCache()
    }

    @Synchronized
    private fun ensureOwner() {
        // Each of the 32 digest bytes is written as two lowercase hex digits, giving a
        // 64-character owner id; bytes above 0x7F still print as two digits such as "ff".
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(cacheScopeProvider().toByteArray(Charsets.UTF_8))
            .joinToString("") { value -> "%02x".format(value) }

        // Same owner as last time: nothing is cleared, which keeps this cheap enough to call on
        // every read.
        if (cacheOwner == digest) return

        // Nunca exibir dados em memória de outro perfil dentro do mesmo processo.
        suppressedNoChannelMatches.clear()
        invalidateFootballCache()

        // The stored owner is compared separately because a new process starts with an empty
        // cacheOwner; when it differs, clear() removes every key of these preferences, including
        // the persisted caches and suppressed ids, before the new owner is written.
        val prefsOwner = prefs.getString("home_owner_v7", "")
        if (prefsOwner != digest) {
            prefs.edit()
                .clear()
                .putString("home_owner_v7", digest)
                .apply()
        }
        // lastHomeAttempt is reset so the next Home load is not held back by the previous owner's
        // timing.
        cacheOwner = digest
        lastHomeAttempt = 0L
    }

    // Ids are trimmed and blank ones dropped, so hand-edited or padded entries still match the
    // trimmed ids used elsewhere.
    private fun restoreSuppressedMatches() {
        suppressedNoChannelMatches.clear()
        prefs.getStringSet(KEY_SUPPRESSED_NO_CHANNEL_IDS, emptySet())
            .orEmpty()
            .map { matchId -> matchId.trim() }
            .filter { matchId -> matchId.isNotBlank() }
            .forEach { matchId -> suppressedNoChannelMatches += matchId }
    }

    private fun persistSuppressedMatches() {
        // A copy of the concurrent set is stored, so later changes to the live set cannot reach
        // the set handed to preferences.
        prefs.edit()
            .putStringSet(KEY_SUPPRESSED_NO_CHANNEL_IDS, HashSet(suppressedNoChannelMatches))
            .apply()
    }

    private fun suppressNoChannelMatch(matchId: String) {
        val normalized = matchId.trim()
        if (normalized.isBlank()) return
        // add returns false for an id already present, so repeats neither rewrite preferences nor
        // log again.
        if (suppressedNoChannelMatches.add(normalized)) {
            persistSuppressedMatches()
            Log.i("TorreViaFootballLink", "HOME_SUPPRESS match=$normalized")
        }
    }

    private fun restoreSuppressedMatch(matchId: String) {
        val normalized = matchId.trim()
        if (normalized.isBlank()) return
        // Only an id that was actually suppressed is persisted and logged; unknown ids are
        // ignored.
        if (suppressedNoChannelMatches.remove(normalized)) {
            persistSuppressedMatches()
            Log.i("TorreViaFootballLink", "HOME_RESTORE match=$normalized")
        }
    }

    // Home lists only matches with a channel of this catalog to open: the others leave every day,
    // and a day is kept even when it ends up empty.
    private fun filterHomeByLinkedChannel(value: FootballHomeUi): FootballHomeUi =
        value.copy(days = value.days.map { day -> day.copy(matches = day.matches.filter { it.channels.isNotEmpty() }) })

    private fun filterSuppressedHome(value: FootballHomeUi): FootballHomeUi {
        // With nothing suppressed, the same instance is returned without copying any day.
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

    // Drops only the per-match channel state; Home and the other caches keep their entries.
    fun invalidateChannelCache() {
        channelConfiguredCache.clear()
        matchChannelTraceState.clear()
    }

    // Clears memory only; persisted JSON, the suppressed set and lastHomeAttempt are left
    // untouched, so a new instance would restore the stored entries.
    fun invalidateFootballCache() {
        snapshotCache = null
        competitionsCache = null
        homeCache = null
        dayCache.clear()
        calendarCache.clear()
        scheduleCache.clear()
        standingsCache.clear()
        detailCache.clear()
        channelConfiguredCache.clear()
        matchChannelTraceState.clear()
    }

    // Blank ids are dropped and distinctBy keeps the first row of each id, secondary matches are
    // removed, then rows are ordered by kickoff with the id as tie-breaker; with resolveChannels
    // false no channel lookup is made and channels stay empty.
    internal suspend fun mapMatches(
        matches: List<FootballMatchDto>,
        resolveChannels: Boolean = true,
    ): List<FootballMatchUi> = matches
        .filter { it.id.isNotBlank() }
        .distinctBy { it.id }
        .filterNot { isSecondaryMatch(it) }
        .sortedWith(compareBy<FootballMatchDto> { kickoffMillis(it) }.thenBy { it.id })
        .map { match ->
            FootballMatchUi(
                match = localizeMatch(match),
                channels = if (resolveChannels) cachedMatchChannels(match) else emptyList(),
                aliases = emptyList(),
            )
        }

    // Absolute http(s) URLs pass unchanged, protocol-relative ones get "https:", relative paths
    // are joined to the API base, and a blank URL becomes a team asset path built from sourceId or
    // the fallback image.
    private fun footballAssetUrl(rawUrl: String, sourceId: String = ""): String {
        val raw = rawUrl.trim()
        // trimEnd plus "/" gives exactly one trailing slash whether the base ends in one or not,
        // so "B" and "B/" both become "B/".
        val base = footballBaseUrl().trimEnd('/') + "/"
        return when {
            raw.startsWith("https://", ignoreCase = true) ||
                raw.startsWith("http://", ignoreCase = true) -> raw

            raw.startsWith("//") -> "https:$raw"
            raw.startsWith("/") -> base + raw.removePrefix("/")
            raw.isNotBlank() -> base + raw
            // sourceId is URL-encoded, so an id with a space such as "12 34" yields the file name
            // "12+34.png".
            sourceId.isNotBlank() -> base + "api/football/assets/teams/" + URLEncoder.encode(sourceId, "UTF-8") + ".png"
            else -> base + "api/football/assets/teams/fallback.png"
        }
    }

    internal fun localizeTeam(team: FootballTeamDto): FootballTeamDto =
        team.copy(
            name = FootballPtBr.teamName(team.name),
            logo = footballAssetUrl(team.logo, team.sourceId),
        )

    // League logos follow narrower rules than team logos: a path without a leading slash and a
    // blank logo are kept as they are, with no fallback image.
    internal fun localizeMatch(match: FootballMatchDto): FootballMatchDto =
        match.copy(
            league = match.league.copy(
                logo = match.league.logo.let { logo ->
                    when {
                        logo.startsWith("https://", ignoreCase = true) ||
                            logo.startsWith("http://", ignoreCase = true) -> logo

                        logo.startsWith("//") -> "https:$logo"
                        // The logo keeps its own leading slash after the base's slashes are
                        // trimmed, so base "B/" and logo "/l.png" join as "B/l.png".
                        logo.startsWith("/") -> footballBaseUrl().trimEnd('/') + logo
                        else -> logo
                    }
                },
                country = FootballPtBr.countryName(match.league.country),
            ),
            home = localizeTeam(match.home),
            away = localizeTeam(match.away),
        )

    // Turns one server channel into a playable option, or null when it fails any check: blank id,
    // a score below 75, a non-blank country, or no live catalog item with that trimmed id.
    internal suspend fun resolveServerChannel(serverChannel: FootballChannelDto): FootballChannelOption? {
        val serverId = serverChannel.id.trim()
        if (serverId.isBlank()) return null
        if (serverChannel.score < 75) return null
        if (serverChannel.country.isNotBlank() && !serverChannel.country.equals("", ignoreCase = true)) {
            return null
        }
        val item = catalog.findById("live", serverId) ?: return null
        return FootballChannelOption(
            channel = item,
            label = serverChannel.broadcast.ifBlank { serverChannel.name },
            score = serverChannel.score.coerceIn(0, 100),
        )
    }

    private fun isSecondaryMatch(match: FootballMatchDto): Boolean {
        // League name, both teams and round are lowercased and every run of characters outside a-z
        // and 0-9 becomes one space, so accented letters also split words; "Sub-20" turns into
        // "sub 20".
        val text = listOf(match.league.name, match.home.name, match.away.name, match.league.round)
            .joinToString(" ")
            .lowercase()
            .replace(Regex("[^a-z0-9]+"), " ")
        val tokens = listOf(
            " women ", " feminino ", " feminina ", " femenil ",
            " youth ", " junior ", " juniors ", " reserve ", " reserves ", " reservas "
        )
        if (tokens.any { " $text ".contains(it) }) return true
        // Age-group labels such as "u20", "sub 17" or "under 23" count as secondary; the 15 to 23
        // range is exact, so "u24" or "sub 14" do not.
        return Regex("(^|\\s)(u|sub|under)\\s?(15|16|17|18|19|20|21|22|23)(\\s|$)").containsMatchIn(text)
    }

    private fun kickoffMillis(match: FootballMatchDto): Long {
        // datetime wins over startAt; a blank, unparsable or non-positive time becomes
        // Long.MAX_VALUE, so such matches sort after every dated one and then by id.
        val kickoff = match.datetime.ifBlank { match.startAt }
        if (kickoff.isBlank()) return Long.MAX_VALUE
        // IsoTimestamp.parse lança para ISO inválido.
        return runCatching { IsoTimestamp.parse(kickoff) }.getOrNull()?.takeIf { it > 0L } ?: Long.MAX_VALUE
    }

    /**
     * Host of the football assets: the backend of [BuildConfig.API_BASE_URL], or the one the
     * system property `torrevia.api.base.url` names (the same setting NetworkFactory reads).
     */
    private fun footballBaseUrl(): String =
        NetworkFactory.baseUrl()

    // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe, and the
    // fixed zone keeps the date independent of the device zone.
    private fun footballTodayIso(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
        }.format(Date())

    // Same fixed zone as the day format, so the month key changes at midnight in that zone, not at
    // the device's midnight.
    private fun footballCurrentMonthIso(): String =
        SimpleDateFormat("yyyy-MM", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
        }.format(Date())

    // Wall-clock time, so moving the device clock changes which entries count as fresh.
    internal fun nowMs(): Long = System.currentTimeMillis()
    // The bound is inclusive: saved at 1000 with a 15000 ttl, the value is returned at 16000 and
    // null from 16001 on.
    internal fun <T> TimedValue<T>?.fresh(ttl: Long): T? {
        if (this == null) return null
        return if (nowMs() - savedAtMs <= ttl) value else null
    }

    /** The call form of [fresh] that the extension files and loaders use. */
    @JvmName("freshEntry")
    internal fun <T> fresh(entry: TimedValue<T>?, ttlMs: Long): T? = entry.fresh(ttlMs)

    // Accepts a token with or without the scheme, case-insensitively: "abc" becomes "Bearer abc"
    // and "bearer abc" is kept as given. A blank or missing token throws, which callers turn into
    // a failure or a fallback.
    internal fun bearer(): String {
        val raw = bearerTokenProvider()?.trim().orEmpty()
        if (raw.isBlank()) throw IllegalStateException("SessÃ£o expirada. FaÃ§a login novamente.")
        return if (raw.startsWith("Bearer ", ignoreCase = true)) raw else "Bearer $raw"
    }

    // Each entry is restored inside its own runCatching, so corrupt JSON for one kind leaves the
    // others intact. The snapshot is hydrated first; the later blocks then overwrite any
    // snapshot-derived entry that has the same key.
    private fun restorePersistentCache() {
        runCatching {
            prefs.getString(KEY_SNAPSHOT_JSON, null)?.takeIf { it.isNotBlank() }?.let { json ->
                snapshotAdapter.fromJson(json)?.let { snapshot ->
                    val savedAt = prefs.getLong(KEY_SNAPSHOT_AT, 0L)
                    snapshotCache = TimedValue(snapshot, savedAt)
                    hydrateSnapshot(snapshot, savedAt)
                }
            }
        }
        runCatching {
            prefs.getString(KEY_HOME_JSON, null)?.takeIf { it.isNotBlank() }?.let { json ->
                homeAdapter.fromJson(json)?.let { homeCache = TimedValue(it, prefs.getLong(KEY_HOME_AT, 0L)) }
            }
        }
        runCatching {
            prefs.getString(KEY_COMPETITIONS_JSON, null)?.takeIf { it.isNotBlank() }?.let { json ->
                competitionsAdapter.fromJson(json)?.let { competitionsCache = TimedValue(it, prefs.getLong(KEY_COMPETITIONS_AT, 0L)) }
            }
        }
        runCatching {
            val date = prefs.getString(KEY_DAY_DATE, null).orEmpty()
            val json = prefs.getString(KEY_DAY_JSON, null).orEmpty()
            if (date.isNotBlank() && json.isNotBlank()) {
                // Only one day, one calendar and one standings entry are ever stored, so only the
                // most recently persisted of each survives a restart.
                dayAdapter.fromJson(json)?.let { dayCache[date] = TimedValue(it, prefs.getLong(KEY_DAY_AT, 0L)) }
            }
        }
        runCatching {
            val key = prefs.getString(KEY_CALENDAR_KEY, null).orEmpty()
            val json = prefs.getString(KEY_CALENDAR_JSON, null).orEmpty()
            if (key.isNotBlank() && json.isNotBlank()) {
                calendarAdapter.fromJson(json)?.let { value ->
                    val saved = TimedValue(value, prefs.getLong(KEY_CALENDAR_AT, 0L))
                    // Competition 0 marks the all-matches schedule, which goes to scheduleCache
                    // keyed by month; any other id goes to calendarCache under the stored
                    // "id|month" key.
                    if (value.competitionId == 0) scheduleCache[value.month] = saved else calendarCache[key] = saved
                }
            }
        }
        runCatching {
            val competitionId = prefs.getInt(KEY_STANDINGS_COMPETITION, 0)
            val json = prefs.getString(KEY_STANDINGS_JSON, null).orEmpty()
            // A stored competition id of 0 or below means nothing was saved, because getInt falls
            // back to 0.
            if (competitionId > 0 && json.isNotBlank()) {
                standingsAdapter.fromJson(json)?.let { standingsCache[competitionId] = TimedValue(it, prefs.getLong(KEY_STANDINGS_AT, 0L)) }
            }
        }
    }

    // Serialization or preference errors are returned as a failed Result instead of being thrown;
    // apply() writes to disk asynchronously.
    private fun persistSnapshot(value: FootballSnapshotResponse, savedAt: Long): Result<Unit> =
        runCatching {
            prefs.edit()
                .putString(KEY_SNAPSHOT_JSON, snapshotAdapter.toJson(value))
                .putLong(KEY_SNAPSHOT_AT, savedAt)
                .apply()
        }

    // Same filtering and ordering as mapMatches but never resolves channels and does not suspend,
    // so it can run during construction from restorePersistentCache.
    private fun mapMatchesInstant(matches: List<FootballMatchDto>): List<FootballMatchUi> {
        return matches.filter { it.id.isNotBlank() }
            .distinctBy { it.id }
            .filterNot { isSecondaryMatch(it) }
            .sortedWith(compareBy<FootballMatchDto> { kickoffMillis(it) }.thenBy { it.id })
            .map { FootballMatchUi(localizeMatch(it), emptyList(), emptyList()) }
    }

    // Spreads one snapshot across the competitions, schedule, calendar and standings caches,
    // giving every entry the snapshot's savedAt so they all age together.
    private fun hydrateSnapshot(snapshot: FootballSnapshotResponse, savedAt: Long) {
        val localizedCompetitions = snapshot.competitions.map { competition ->
            competition.copy(country = FootballPtBr.countryName(competition.country))
        }.sortedWith(HydrateSnapshotLabelComparator(HydrateSnapshotPriorityComparator()))
        // An empty competition list leaves the cached list as it was.
        if (localizedCompetitions.isNotEmpty()) {
            competitionsCache = TimedValue(localizedCompetitions, savedAt)
        }

        // Months are collected into one map: the single schedule first, then the schedules map,
        // whose entries win for the same month; entries not ok or with a blank month are skipped.
        val schedules = linkedMapOf<String, FootballCalendarResponse>()
        snapshot.schedule.takeIf { it.ok && it.month.isNotBlank() }?.let { schedules[it.month] = it }
        snapshot.schedules.values.filter { it.ok && it.month.isNotBlank() }.forEach { schedules[it.month] = it }
        schedules.values.forEach { schedule ->
            val matches = mapMatchesInstant(schedule.matches)
            val allUi = FootballCalendarUi(
                competitionId = 0,
                competitionLabel = schedule.competitionLabel.ifBlank { "Todos os jogos" },
                month = schedule.month,
                matches = matches,
                generatedAt = schedule.generatedAt
            )
            // An empty month never replaces a cached month that still has matches.
            val previousAllMatches = scheduleCache[schedule.month]?.value
            if (matches.isNotEmpty() || previousAllMatches?.matches.isNullOrEmpty()) {
                scheduleCache[schedule.month] = TimedValue(allUi, savedAt)
            }

            localizedCompetitions.forEach { competition ->
                val competitionMatches = matches.filter { it.match.league.id == competition.id }
                val key = "${competition.id}|${schedule.month}"
                val competitionUi = FootballCalendarUi(
                    competitionId = competition.id,
                    competitionLabel = competition.label,
                    month = schedule.month,
                    matches = competitionMatches,
                    generatedAt = schedule.generatedAt
                )
                val previousCompetitionMatches = calendarCache[key]?.value
                if (competitionMatches.isNotEmpty() || previousCompetitionMatches?.matches.isNullOrEmpty()) {
                    calendarCache[key] = TimedValue(competitionUi, savedAt)
                }
            }
        }

        // Explicit calendars overwrite the derived slices for the same key unconditionally, even
        // when they are empty.
        snapshot.calendars.values
            .filter { it.competitionId > 0 && it.month.isNotBlank() }
            .forEach { payload ->
                calendarCache["${payload.competitionId}|${payload.month}"] = TimedValue(
                    FootballCalendarUi(
                        competitionId = payload.competitionId,
                        competitionLabel = payload.competitionLabel,
                        month = payload.month,
                        matches = mapMatchesInstant(payload.matches),
                        generatedAt = payload.generatedAt
                    ),
                    savedAt
                )
            }

        // Standings rows and knockout matches get the same localization as the live loaders, so
        // restored standings show the same names and logos.
        snapshot.standings.values.filter { it.competitionId > 0 }.forEach { standings ->
            val ui = FootballStandingsUi(
                competitionId = standings.competitionId,
                competitionLabel = standings.competitionLabel,
                season = standings.season,
                logo = standings.logo,
                available = standings.available,
                groups = standings.groups.map { group ->
                    group.copy(rows = group.rows.map { row -> row.copy(team = localizeTeam(row.team)) })
                },
                knockout = standings.knockout.map { round ->
                    round.copy(matches = round.matches.map { item -> localizeMatch(item) })
                },
                currentStage = standings.currentStage,
                format = standings.format,
                message = standings.message
            )
            standingsCache[standings.competitionId] = TimedValue(ui, savedAt)
        }
    }

    // Runs on the IO dispatcher and checks the owner before anything cached is looked at.
    suspend fun snapshot(forceRefresh: Boolean = false): Result<Unit> = withContext(Dispatchers.IO) {
        ensureOwner()
        // The snapshot has its own 30-second window, separate from HOME_TTL_MS, so a fresh
        // snapshot skips the network call even if Home is stale.
        if (!forceRefresh && snapshotCache.fresh(SNAPSHOT_TTL_MS) != null) return@withContext Result.success(Unit)
        runCatching {
            // A missing session makes bearer() throw here, which goes through the same recovery as
            // a network failure.
            val response = api.footballSnapshot(bearer())
            if (!response.ok) error(response.message.ifBlank { "Snapshot do Futebol indispon\u00c3\u00advel." })
            // One timestamp is shared by the memory entry, the hydrated caches and the persisted
            // copy.
            val time = nowMs()
            snapshotCache = TimedValue(response, time)
            hydrateSnapshot(response, time)
            persistSnapshot(response, time)
            Unit
        }.recoverCatching { error ->
            // A falha só é propagada quando não há snapshot nem Home em cache.
            if (error is CancellationException) throw error
            if (snapshotCache?.value == null && homeCache?.value == null) throw error
            Unit
        }
    }

    // Each persist call replaces the single stored entry of its kind, keyed by fixed preference
    // names.
    private fun persistHome(value: FootballHomeUi, savedAt: Long) = runCatching {
        prefs.edit().putString(KEY_HOME_JSON, homeAdapter.toJson(value)).putLong(KEY_HOME_AT, savedAt).apply()
    }

    internal fun persistCompetitions(value: List<FootballCompetitionDto>, savedAt: Long) = runCatching {
        prefs.edit().putString(KEY_COMPETITIONS_JSON, competitionsAdapter.toJson(value)).putLong(KEY_COMPETITIONS_AT, savedAt).apply()
    }

    internal fun persistDay(value: FootballDayUi, savedAt: Long) = runCatching {
        prefs.edit().putString(KEY_DAY_DATE, value.date).putString(KEY_DAY_JSON, dayAdapter.toJson(value)).putLong(KEY_DAY_AT, savedAt).apply()
    }

    internal fun persistCalendar(value: FootballCalendarUi, savedAt: Long) = runCatching {
        prefs.edit().putString(KEY_CALENDAR_KEY, "${value.competitionId}|${value.month}").putString(KEY_CALENDAR_JSON, calendarAdapter.toJson(value)).putLong(KEY_CALENDAR_AT, savedAt).apply()
    }

    internal fun persistStandings(value: FootballStandingsUi, savedAt: Long) = runCatching {
        prefs.edit().putInt(KEY_STANDINGS_COMPETITION, value.competitionId).putString(KEY_STANDINGS_JSON, standingsAdapter.toJson(value)).putLong(KEY_STANDINGS_AT, savedAt).apply()
    }

    // Returns the cached Home whatever its age, null only when nothing is cached; suppressed
    // matches are filtered again at read time because the set can change after the value was
    // stored.
    fun cachedHome(): FootballHomeUi? {
        ensureOwner()
        // A Home em cache é devolvida marcada como velha quando passou do prazo.
        return homeCache?.let {
            val current = filterSuppressedHome(FootballHomePolicy.current(it.value))
            if (it.fresh(HOME_TTL_MS) == null) current.copy(stale = true) else current
        }
    }

    // Empty list when nothing is cached; entries are returned regardless of age.
    fun cachedCompetitions(): List<FootballCompetitionDto> {
        ensureOwner()
        return competitionsCache?.value.orEmpty()
    }
    // These plain lookups return whatever is cached, however old; freshness is checked only by the
    // isXFresh methods.
    fun cachedDay(date: String): FootballDayUi? = dayCache[date]?.value
    fun cachedCalendar(competitionId: Int, month: String): FootballCalendarUi? = calendarCache["$competitionId|$month"]?.value
    fun cachedSchedule(month: String): FootballCalendarUi? = scheduleCache[month]?.value
    fun cachedStandings(competitionId: Int): FootballStandingsUi? = standingsCache[competitionId]?.value

    // Checks the owner first, so after a profile switch this reports false.
    fun isHomeFresh(): Boolean {
        ensureOwner()
        return homeCache.fresh(HOME_TTL_MS) != null
    }

    // Each freshness check uses its own TTL: schedule and calendar 5 minutes, standings 3 minutes.
    fun isScheduleFresh(month: String): Boolean = scheduleCache[month].fresh(SCHEDULE_TTL_MS) != null
    fun isCalendarFresh(competitionId: Int, month: String): Boolean = calendarCache["$competitionId|$month"].fresh(CALENDAR_TTL_MS) != null
    fun isStandingsFresh(competitionId: Int): Boolean = standingsCache[competitionId].fresh(STANDINGS_TTL_MS) != null

    // A failure thrown by any of the async children cancels the others and leaves this scope with
    // that exception; the Result returned by home() is ignored.
    suspend fun prewarm() = coroutineScope {
        // Refresh the home data first, then load the current month, the snapshot and
        // the surrounding months in parallel and wait for all of them.
        home(forceRefresh = true)
        val monthIso = footballCurrentMonthIso()
        val monthSchedule = async { loadCurrentSchedule(monthIso) }
        val snap = async { loadSnap() }
        // The current month is removed because monthSchedule already loads it.
        val extraMonthJobs = footballMonthWindow()
            .filterNot { it == monthIso }
            .map { month -> async { loadOtherMonth(month) } }
        monthSchedule.await()
        snap.await()
        extraMonthJobs.forEach { it.await() }
    }

    // Offsets -1 to 3 give the previous month, the current one and the next three, in the device's
    // default zone.
    private fun footballMonthWindow(): List<String> {
        val format = SimpleDateFormat("yyyy-MM", Locale.US)
        return listOf(-1, 0, 1, 2, 3)
            .map { monthOffset ->
                Calendar.getInstance().apply {
                    set(Calendar.DAY_OF_MONTH, 1)
                    add(Calendar.MONTH, monthOffset)
                }.time.let(format::format)
            }
            .distinct()
    }

    // A placeholder detail built only from the list row, so a screen can show something before the
    // real detail loads; a null league id becomes competition 0.
    fun instantDetail(row: FootballMatchUi): FootballMatchDetailUi = FootballMatchDetailUi(
        competitionId = row.match.league.id ?: 0,
        match = row,
        lineups = emptyList(),
        events = emptyList(),
        channels = emptyList(),
        summary = ""
    )

    /**
     * Prefetches the current month's schedule and, for a valid competition, its
     * calendar and standings. Returns right away when everything is still fresh.
     */
    suspend fun prewarmSecondary(competitionId: Int = cachedCompetitions().firstOrNull()?.id ?: 0) {
        // With no valid competition, calendar and standings count as fresh and only the schedule
        // can trigger work.
        val monthIso = footballCurrentMonthIso()
        val scheduleFresh = isScheduleFresh(monthIso)
        val calendarFresh = competitionId <= 0 || isCalendarFresh(competitionId, monthIso)
        val standingsFresh = competitionId <= 0 || isStandingsFresh(competitionId)
        if (scheduleFresh && calendarFresh && standingsFresh) return
        coroutineScope {
            prewarmSecondaryWork(scheduleFresh, competitionId, calendarFresh, standingsFresh, monthIso)
        }
    }

    private suspend fun loadCurrentSchedule(month: String) = currentSchedule(month)

    private suspend fun loadSnap() = PrewarmSnapshotTask(this).run()

    private suspend fun loadOtherMonth(month: String) = PrewarmOtherMonthsTask(this, month).run()

    private suspend fun prewarmSecondaryWork(
        hasSchedule: Boolean,
        competitionId: Int,
        hasCalendar: Boolean,
        hasStandings: Boolean,
        month: String,
    ) = PrewarmSecondaryTask(hasSchedule, competitionId, hasCalendar, hasStandings, this, month).run()

    // Moves the load onto the IO dispatcher.
    suspend fun competitions(forceRefresh: Boolean = false): Result<List<FootballCompetitionDto>> = withContext(Dispatchers.IO) {
        loadCompetitions(forceRefresh)
    }

    /** One section ("details", "lineups" or "statistics") of a match, cached per match and section. */
    suspend fun detail(
        fixtureId: String,
        section: String = "details",
        forceRefresh: Boolean = false,
    ): Result<FootballMatchDetailUi> = FootballRepositoryDetailLoader(section, fixtureId, forceRefresh, this)()

    /**
     * Every match of a month (yyyy-MM), as a calendar of competition 0. allowFutureMonth is what
     * currentSchedule passes; months ahead are loaded either way.
     */
    suspend fun schedule(
        month: String,
        forceRefresh: Boolean = false,
        @Suppress("UNUSED_PARAMETER") allowFutureMonth: Boolean = false,
    ): Result<FootballCalendarUi> = FootballScheduleLoader(this, month, forceRefresh).load()

    /** Standings of one competition, with localized team names. */
    suspend fun standings(competitionId: Int, forceRefresh: Boolean = false): Result<FootballStandingsUi> =
        FootballStandingsLoader(this, competitionId, forceRefresh).load()

    // Serves a fresh cached copy when allowed, otherwise fetches under a mutex,
    // falls back to the legacy source and to a stale copy, then refreshes the caches.
    // JSON único do bootstrap; a falha dele cai no caminho legado server-side.
    suspend fun home(forceRefresh: Boolean): Result<FootballHomeUi> = withContext(Dispatchers.IO) {
        ensureOwner()
        // Lock-free fast path while the cache is fresh; a forced refresh always goes on to fetch.
        if (!forceRefresh) homeCache.fresh(HOME_TTL_MS)?.let {
            return@withContext Result.success(filterSuppressedHome(FootballHomePolicy.current(it)))
        }
        homeMutex.withLock {
            (if (forceRefresh) null else homeCache.fresh(HOME_TTL_MS))?.let {
                return@withLock Result.success(filterSuppressedHome(FootballHomePolicy.current(it)))
            }
            // Kept as the fallback for a missing token or a failed fetch, returned marked stale.
            val previous = homeCache?.value
            // Owner at fetch start; the result is cached only if it is still the same.
            val owner = cacheOwner
            // Without a session the previous Home is returned marked stale, or the token error
            // when there is none.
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
                // ISO dates sort correctly as strings, so Home days come out in calendar order.
                FootballHomeUi(
                    days = response.days
                        .map { day -> FootballDayUi(day.date, mapMatches(day.matches, resolveChannels = true)) }
                        .sortedBy { it.date },
                    generatedAt = response.generatedAt,
                    stale = response.stale,
                ).also { home ->
                    if (response.competitions.isNotEmpty()) {
                        // Bootstrap competitions replace the cached list only when non-empty; they
                        // are localized, sorted and persisted with this timestamp.
                        val timestamp = nowMs()
                        competitionsCache = TimedValue(
                            response.competitions
                                .map { competition ->
                                    competition.copy(
                                        country = FootballPtBr.countryName(competition.country),
                                    )
                                }
                                .sortedWith(HomeCompetitionLabelComparator(HomeCompetitionPriorityComparator())),
                            timestamp,
                        )
                        // Reads back the value assigned just above.
                        persistCompetitions(competitionsCache!!.value, timestamp)
                    }
                }
            }.recoverCatching { legacyHome(token) }
                .recoverCatching { error ->
                    if (error is CancellationException) throw error
                    // The chain runs bootstrap, then legacyHome on any bootstrap error, then the
                    // stale previous copy, then the error. Reconciling runs before the
                    // linked-channel filter so matches that regained channels are not dropped.
                    previous?.copy(stale = true) ?: throw error
                }
                .mapCatching { reconcileSuppressedMatches(it) }
                .mapCatching(::filterHomeByLinkedChannel)
                .mapCatching(::filterSuppressedHome)
                .onSuccess { value ->
                    ensureOwner()
                    // The profile changed while fetching: the value is still returned but not
                    // cached or persisted.
                    if (owner != cacheOwner) return@onSuccess
                    val timestamp = nowMs()
                    homeCache = TimedValue(value, timestamp)
                    persistHome(value, timestamp)
                    // Every Home day also refreshes dayCache with the same timestamp.
                    value.days.forEach { dayCache[it.date] = TimedValue(it, timestamp) }
                }
        }
    }

    // Failures are returned as a failed Result; a timeout also ends up as a failure and is logged
    // like any other error.
    suspend fun matchChannels(fixtureId: String): Result<FootballChannelLinkUi> = withContext(Dispatchers.IO) {
        val started = nowMs()
        runCatching {
            // The whole lookup is limited to 2.5 seconds.
            val response = withTimeout(2_500) { matchChannelResponse(fixtureId) }
            if (!response.ok) error(response.message.ifBlank { "N\u00c3\u00a3o foi poss\u00c3\u00advel consultar o canal da partida." })
            channelConfiguredCache[fixtureId] = TimedValue(response.channelConfigured, nowMs())
            // Raw server ids are trimmed, blank ones dropped and duplicates removed; they are
            // reported even when none resolve in the catalog.
            val serverIds = response.channels.map { it.id.trim() }.filter { it.isNotBlank() }.distinct()
            // Só permitimos abrir um canal quando a API o configura para a partida e este
            // repositório consegue resolvê-lo no catálogo local.
            val channels = if (response.channelConfigured) {
                // Unconfigured matches get no options even when the server lists channels.
                response.channels.distinctBy { it.id }.mapNotNull { resolveServerChannel(it) }
            } else {
                emptyList()
            }
            // Log de transição: só registra quando o resultado desta partida muda, mostrando se a
            // mudança chegou ao repositório e se o canal foi resolvido.
            val traceSignature = "OK|${response.channelConfigured}|${serverIds.joinToString(",")}|${channels.map { it.channel.id }.joinToString(",")}"
            // put returns the previous signature, so the first call for a match always logs and
            // identical results afterwards stay silent; e.g. "OK|true|10,11|10" is logged once.
            if (matchChannelTraceState.put(fixtureId, traceSignature) != traceSignature) {
                val elapsed = nowMs() - started
                Log.i(
                    "TorreViaFootballLink",
                    "MATCH_CHANNEL_CHANGE match=$fixtureId ms=$elapsed configured=${response.channelConfigured} serverIds=$serverIds resolvedIds=${channels.map { it.channel.id }}"
                )
            }
            // serverChannelIds can be longer than channels when some ids fail
            // resolveServerChannel.
            FootballChannelLinkUi(
                channelConfigured = response.channelConfigured,
                channels = channels,
                serverChannelIds = serverIds,
            )
        }.onFailure { error ->
            val traceSignature = "FAIL|${error.javaClass.simpleName}|${error.message.orEmpty()}"
            // Failure signatures use the exception class and message, so the same repeated error
            // is logged once.
            if (matchChannelTraceState.put(fixtureId, traceSignature) != traceSignature) {
                Log.e(
                    "TorreViaFootballLink",
                    "MATCH_CHANNEL_FAIL match=$fixtureId ms=${nowMs() - started} ${error.javaClass.simpleName}: ${error.message}",
                    error,
                )
            }
        }
    }

    // Hides one match from Home: it is suppressed persistently first, even when no Home is cached,
    // and the filtered view is returned.
    fun removeMatchFromHomeCache(matchId: String): FootballHomeUi? {
        ensureOwner()
        // A blank id changes nothing and just returns the current cached view.
        if (matchId.isBlank()) return cachedHome()
        suppressNoChannelMatch(matchId)
        // Without a cached Home there is nothing to rewrite, so null is returned after the
        // suppression is recorded.
        val cached = homeCache ?: return null
        var changed = false
        val days = cached.value.days.map { day ->
            val matches = day.matches.filterNot { it.match.id == matchId }
            // changed is set when any day lost a row; when none did, the stored Home is left as it
            // was.
            if (matches.size != day.matches.size) changed = true
            if (matches === day.matches) day else day.copy(matches = matches)
        }
        val filteredValue = filterSuppressedHome(cached.value.copy(days = days))
        if (!changed) return filterSuppressedHome(FootballHomePolicy.current(cached.value))

        // The original savedAtMs is kept so a removal does not extend the entry's freshness.
        homeCache = TimedValue(filteredValue, cached.savedAtMs)
        persistHome(filteredValue, cached.savedAtMs)
        // Only days that already have a dayCache entry are rewritten, each keeping its own
        // timestamp.
        filteredValue.days.forEach { day ->
            dayCache[day.date]?.let { old -> dayCache[day.date] = TimedValue(day, old.savedAtMs) }
        }
        return filterSuppressedHome(FootballHomePolicy.current(filteredValue))
    }

    // Reconsulta no servidor as partidas suprimidas por falta de canal. As que voltaram
    // a ter canais configurados (e com ao menos uma opção resolvida) deixam de ser
    // suprimidas e recebem na home os canais do servidor e as opções resolvidas.
    private suspend fun reconcileSuppressedMatches(state: FootballHomeUi): FootballHomeUi {
        // Returns the state unchanged when nothing is suppressed, no suppressed id appears in it,
        // or there is no session.
        if (suppressedNoChannelMatches.isEmpty()) return state
        val matchIds = state.days
            .flatMap { it.matches }
            .map { it.match.id }
            .filter { it.isNotBlank() && it in suppressedNoChannelMatches }
            .distinct()
        if (matchIds.isEmpty()) return state
        val token = runCatching { bearer() }.getOrNull() ?: return state
        val restored = LinkedHashMap<String, Pair<List<FootballChannelDto>, List<FootballChannelOption>>>()
        // Ids are checked one after another with up to 2.5 seconds each, so four suppressed ids
        // can add up to 10 seconds to a Home load.
        for (id in matchIds) {
            val serverStatus = runCatching {
                withTimeout(2500L) {
                    fastApi.footballMatchChannel(token, id, nowMs())
                }
            }.getOrNull()
            // A failed, timed-out or not-ok call leaves the match suppressed.
            if (serverStatus == null || !serverStatus.ok) continue
            channelConfiguredCache[id] = TimedValue(serverStatus.channelConfigured, nowMs())
            // Matches the server reports as unconfigured stay suppressed.
            if (!serverStatus.channelConfigured) continue
            val serverDtos = serverStatus.channels
                .filter { it.id.isNotBlank() }
                .distinctBy { it.id }
            val completeOptions = serverDtos.mapNotNull { resolveServerChannel(it) }
            // Restoring needs at least one listed channel and at least one that resolves in the
            // catalog; otherwise the match stays suppressed.
            if (serverDtos.isNotEmpty() && completeOptions.isNotEmpty()) {
                restored[id] = Pair(serverDtos, completeOptions)
                restoreSuppressedMatch(id)
                Log.i("TorreViaFootballLink", "HOME_RESTORE_READY match=$id serverIds=${serverDtos.map { it.id }} resolvedIds=${completeOptions.map { it.channel.id }}")
            }
        }
        // With no restored match the original state object is returned.
        if (restored.isEmpty()) return state
        return state.copy(
            days = state.days.map { day ->
                day.copy(matches = day.matches.map { row ->
                    val patch = restored[row.match.id] ?: return@map row
                    // Restored rows take the server channels as streamingNames, the first one as
                    // watchStreamingName, and the resolved options as channels.
                    row.copy(
                        match = row.match.copy(
                            streamingNames = patch.first,
                            watchStreamingName = patch.first.firstOrNull(),
                        ),
                        channels = patch.second,
                        aliases = emptyList(),
                    )
                })
            }
        )
    }

    companion object {
        /**
         * The version suffix is part of each key, so changing it makes the next restore ignore
         * data stored under the old name.
         */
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
        /**
         * Freshness windows in milliseconds: Home 15 s, snapshot 30 s, detail 20 s, day 45 s,
         * calendar and schedule 300,000 (5 min), standings 180,000 (3 min).
         */
        private const val HOME_TTL_MS = 15_000L
        private const val SNAPSHOT_TTL_MS = 30_000L
        internal const val DETAIL_TTL_MS = 20_000L
        private const val CHANNEL_LINK_TTL_MS = 60_000L
        /**
         * 6 × 60 × 60,000 = 21,600,000 ms, i.e. six hours.
         */
        private const val COMPETITIONS_TTL_MS = 6 * 60 * 60_000L
        internal const val DAY_TTL_MS = 45_000L
        internal const val CALENDAR_TTL_MS = 5 * 60_000L
        private const val STANDINGS_TTL_MS = 3 * 60_000L
        private const val SCHEDULE_TTL_MS = 5 * 60_000L
    }
}
