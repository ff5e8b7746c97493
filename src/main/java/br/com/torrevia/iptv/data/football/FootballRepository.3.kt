package br.com.torrevia.iptv.data.football

import android.content.SharedPreferences
import br.com.torrevia.iptv.core.network.FootballCalendarResponse
import br.com.torrevia.iptv.core.network.FootballCompetitionDto
import br.com.torrevia.iptv.core.network.FootballMatchDto
import br.com.torrevia.iptv.core.network.FootballSnapshotResponse
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.concurrent.ConcurrentHashMap

class FootballRepository(private val prefs: SharedPreferences, moshi: Moshi, private val bearerTokenProvider: () -> String?) {
    private val homeAdapter: JsonAdapter<FootballHomeUi> = moshi.adapter(FootballHomeUi::class.java)
    private val competitionsAdapter: JsonAdapter<List<FootballCompetitionDto>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, FootballCompetitionDto::class.java)
    )
    private val dayAdapter: JsonAdapter<FootballDayUi> = moshi.adapter(FootballDayUi::class.java)
    private val calendarAdapter: JsonAdapter<FootballCalendarUi> = moshi.adapter(FootballCalendarUi::class.java)
    private val standingsAdapter: JsonAdapter<FootballStandingsUi> = moshi.adapter(FootballStandingsUi::class.java)
    private val snapshotAdapter: JsonAdapter<FootballSnapshotResponse> = moshi.adapter(FootballSnapshotResponse::class.java)

    /**
     * The value and its timestamp are swapped together as one TimedValue, so readers never see a
     * mismatched pair.
     */
    @Volatile private var snapshotCache: TimedValue<FootballSnapshotResponse>? = null
    @Volatile private var homeCache: TimedValue<FootballHomeUi>? = null
    @Volatile private var competitionsCache: TimedValue<List<FootballCompetitionDto>>? = null
    private val dayCache = ConcurrentHashMap<String, TimedValue<FootballDayUi>>()
    private val calendarCache = ConcurrentHashMap<String, TimedValue<FootballCalendarUi>>()
    private val scheduleCache = ConcurrentHashMap<String, TimedValue<FootballCalendarUi>>()
    private val standingsCache = ConcurrentHashMap<Int, TimedValue<FootballStandingsUi>>()

    private fun nowMs(): Long = System.currentTimeMillis()
    private fun <T> TimedValue<T>?.fresh(ttl: Long): T? {
        if (this == null) return null
        // Age equal to ttl still counts as fresh. For example, savedAt 1000, now 61000 and ttl
        // 60000 give age 60000, which is fresh. A missing timestamp reads as 0, which makes the
        // entry stale for any realistic ttl.
        return if (nowMs() - savedAtMs <= ttl) value else null
    }

    private fun bearer(): String {
        val raw = bearerTokenProvider()?.trim().orEmpty()
        if (raw.isBlank()) throw IllegalStateException("SessÃ£o expirada. FaÃ§a login novamente.")
        // The prefix check ignores case, so "bearer x" is kept as is, while "x" becomes "Bearer
        // x". A null or blank token throws instead of sending an empty header.
        return if (raw.startsWith("Bearer ", ignoreCase = true)) raw else "Bearer $raw"
    }

    private fun restorePersistentCache() {
        // Each entry is restored in its own runCatching so one corrupt or unparsable value does
        // not stop the others from loading.
        runCatching {
            prefs.getString(KEY_SNAPSHOT_JSON, null)?.takeIf { it.isNotBlank() }?.let { json ->
                snapshotAdapter.fromJson(json)?.let { snapshot ->
                    val savedAt = prefs.getLong(KEY_SNAPSHOT_AT, 0L)
                    snapshotCache = TimedValue(snapshot, savedAt)
                    // Derived caches get the snapshot's own savedAt, so they age together with it
                    // and not from restore time.
                    hydrateSnapshot(snapshot, savedAt)
                }
            }
        }
        runCatching {
            prefs.getString(KEY_HOME_JSON, null)?.takeIf { it.isNotBlank() }?.let { json ->
                homeAdapter.fromJson(json)?.let { homeCache = TimedValue(it, prefs.getLong(KEY_HOME_AT, 0L)) }
            }
        }
        // This runs after the snapshot is hydrated, so a separately stored competitions list
        // replaces the one derived from the snapshot.
        runCatching {
            prefs.getString(KEY_COMPETITIONS_JSON, null)?.takeIf { it.isNotBlank() }?.let { json ->
                competitionsAdapter.fromJson(json)?.let { competitionsCache = TimedValue(it, prefs.getLong(KEY_COMPETITIONS_AT, 0L)) }
            }
        }
        runCatching {
            val date = prefs.getString(KEY_DAY_DATE, null).orEmpty()
            val json = prefs.getString(KEY_DAY_JSON, null).orEmpty()
            if (date.isNotBlank() && json.isNotBlank()) {
                dayAdapter.fromJson(json)?.let { dayCache[date] = TimedValue(it, prefs.getLong(KEY_DAY_AT, 0L)) }
            }
        }
        runCatching {
            val key = prefs.getString(KEY_CALENDAR_KEY, null).orEmpty()
            val json = prefs.getString(KEY_CALENDAR_JSON, null).orEmpty()
            if (key.isNotBlank() && json.isNotBlank()) {
                calendarAdapter.fromJson(json)?.let { value ->
                    val saved = TimedValue(value, prefs.getLong(KEY_CALENDAR_AT, 0L))
                    // A competitionId of 0 marks the all-matches month view, so it goes into
                    // scheduleCache by month rather than into calendarCache under the stored key.
                    if (value.competitionId == 0) scheduleCache[value.month] = saved else calendarCache[key] = saved
                }
            }
        }
        runCatching {
            val competitionId = prefs.getInt(KEY_STANDINGS_COMPETITION_ID, 0)
            val json = prefs.getString(KEY_STANDINGS_JSON, null).orEmpty()
            // getInt returns 0 when nothing is stored, so only positive ids are treated as saved
            // standings.
            if (competitionId > 0 && json.isNotBlank()) {
                standingsAdapter.fromJson(json)?.let { standingsCache[competitionId] = TimedValue(it, prefs.getLong(KEY_STANDINGS_AT, 0L)) }
            }
        }
    }

    private fun persistSnapshot(value: FootballSnapshotResponse, savedAt: Long): Result<Unit> =
        runCatching {
            // apply() writes to disk asynchronously, so the Result only reflects serialization and
            // edit failures.
            prefs.edit()
                .putString(KEY_SNAPSHOT_JSON, snapshotAdapter.toJson(value))
                .putLong(KEY_SNAPSHOT_AT, savedAt)
                .apply()
        }

    private fun mapMatchesInstant(matches: List<FootballMatchDto>): List<FootballMatchUi> {
        // Drops blank ids and keeps the first of each duplicate id. Sorting by id after kickoff
        // gives a stable order when kickoffs tie.
        val visible = matches.filter { it.id.isNotBlank() }
            .distinctBy { it.id }
            .filterNot { isSecondaryMatch(it) }
            .sortedWith(compareBy<FootballMatchDto> { kickoffMillis(it) }.thenBy { it.id })
            .map { FootballMatchUi(localizeMatch(it), emptyList(), emptyList()) }
        return visible
    }

    private fun hydrateSnapshot(snapshot: FootballSnapshotResponse, savedAt: Long) {
        val localizedCompetitions = snapshot.competitions.map { competition ->
            competition.copy(country = FootballPtBr.countryName(competition.country))
        }.sortedWith(compareBy<FootballCompetitionDto> { if (it.flagship) 0 else 1 }.thenBy { it.label })
        // An empty competition list never clears the cached list.
        if (localizedCompetitions.isNotEmpty()) {
            competitionsCache = TimedValue(localizedCompetitions, savedAt)
        }

        val schedules = linkedMapOf<String, FootballCalendarResponse>()
        snapshot.schedule.takeIf { it.ok && it.month.isNotBlank() }?.let { schedules[it.month] = it }
        // Entries in schedules replace the single schedule for the same month. The linked map
        // keeps first-insertion order of months.
        snapshot.schedules.values.filter { it.ok && it.month.isNotBlank() }.forEach { schedules[it.month] = it }
        schedules.values.forEach { schedule ->
            val matches = mapMatchesInstant(schedule.matches)
            val allUi = FootballCalendarUi(
                competitionId = 0,
                title = schedule.competitionLabel.ifBlank { "Todos os jogos" },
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
                // Uses the same "id|month" format as the calendar payload keys below, so a payload
                // for the same competition and month replaces this entry.
                val key = "${competition.id}|${schedule.month}"
                val competitionUi = FootballCalendarUi(
                    competitionId = competition.id,
                    title = competition.label,
                    month = schedule.month,
                    matches = competitionMatches,
                    generatedAt = schedule.generatedAt
                )
                val previousCompetitionMatches = calendarCache[key]?.value
                // Same rule per competition: an empty slice is stored only when the cached slice
                // for that key is missing or also empty.
                if (competitionMatches.isNotEmpty() || previousCompetitionMatches?.matches.isNullOrEmpty()) {
                    calendarCache[key] = TimedValue(competitionUi, savedAt)
                }
            }
        }

        // Explicit calendar payloads run after the schedule loop and overwrite without the empty
        // check, so they win over slices derived from schedules.
        snapshot.calendars.values
            .filter { it.competitionId > 0 && it.month.isNotBlank() }
            .forEach { payload ->
                calendarCache["${payload.competitionId}|${payload.month}"] = TimedValue(
                    FootballCalendarUi(
                        competitionId = payload.competitionId,
                        title = payload.competitionLabel,
                        month = payload.month,
                        matches = mapMatchesInstant(payload.matches),
                        generatedAt = payload.generatedAt
                    ),
                    savedAt
                )
            }

        snapshot.standings.values.filter { it.competitionId > 0 }.forEach { standings ->
            val ui = FootballStandingsUi(
                competitionId = standings.competitionId,
                label = standings.competitionLabel,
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

    companion object {
        /**
         * Changing a key string leaves the old stored data unread, and the cache starts empty.
         */
        private const val KEY_SNAPSHOT_JSON = "fs_snapshot_json_v11_fast_detail"
        private const val KEY_SNAPSHOT_AT = "fs_snapshot_at_v11_fast_detail"
        private const val KEY_HOME_JSON = "fs_home_json_v12_channel_cache"
        private const val KEY_HOME_AT = "fs_home_at_v12_channel_cache"
        private const val KEY_COMPETITIONS_JSON = "fs_competitions_json_v7_ptbr"
        private const val KEY_COMPETITIONS_AT = "fs_competitions_at_v7_ptbr"
        private const val KEY_DAY_DATE = "fs_day_date_v12_channel_cache"
        private const val KEY_DAY_JSON = "fs_day_json_v12_channel_cache"
        private const val KEY_DAY_AT = "fs_day_at_v12_channel_cache"
        private const val KEY_CALENDAR_KEY = "fs_calendar_key_v7_ptbr"
        private const val KEY_CALENDAR_JSON = "fs_calendar_json_v7_ptbr"
        private const val KEY_CALENDAR_AT = "fs_calendar_at_v7_ptbr"
        private const val KEY_STANDINGS_COMPETITION_ID = "fs_standings_competition_v7_ptbr"
        private const val KEY_STANDINGS_JSON = "fs_standings_json_v7_ptbr"
        private const val KEY_STANDINGS_AT = "fs_standings_at_v7_ptbr"
    }
}
