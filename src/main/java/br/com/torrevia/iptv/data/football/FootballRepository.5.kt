package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballCompetitionDto
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class FootballRepository {
    suspend fun prewarm() = coroutineScope {
        // Refresh the home data first, then load the current month, the snapshot and
        // the surrounding months in parallel and wait for all of them.
        home(forceRefresh = true)
        val monthIso = footballCurrentMonthIso()
        val monthSchedule = async { loadCurrentSchedule(monthIso) }
        val snap = async { loadSnap() }
        // The current month is left out because monthSchedule already loads it.
        val extraMonthJobs = footballMonthWindow()
            .filterNot { it == monthIso }
            .map { month -> async { loadOtherMonth(month) } }
        // If any job fails, coroutineScope cancels the others and rethrows.
        monthSchedule.await()
        snap.await()
        extraMonthJobs.forEach { it.await() }
    }

    private fun footballMonthWindow(): List<String> {
        val format = SimpleDateFormat("yyyy-MM", Locale.US)
        // Previous month through three months ahead gives five yyyy-MM keys in the default time
        // zone; distinct drops any repeat.
        return listOf(-1, 0, 1, 2, 3)
            .map { monthOffset ->
                Calendar.getInstance().apply {
                    set(Calendar.DAY_OF_MONTH, 1)
                    add(Calendar.MONTH, monthOffset)
                }.time.let(format::format)
            }
            .distinct()
    }

    /**
     * Built only from the row: a missing league id becomes 0, and the other fields start empty.
     */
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
        val monthIso = footballCurrentMonthIso()
        val scheduleFresh = isScheduleFresh(monthIso)
        // A competitionId of 0 or less, the default when no competitions are cached, counts as
        // fresh, so only the schedule can trigger work.
        val calendarFresh = competitionId <= 0 || isCalendarFresh(competitionId, monthIso)
        val standingsFresh = competitionId <= 0 || isStandingsFresh(competitionId)
        if (scheduleFresh && calendarFresh && standingsFresh) return
        coroutineScope {
            prewarmSecondaryWork(scheduleFresh, competitionId, calendarFresh, standingsFresh, monthIso)
        }
    }

    /**
     * Loads on the IO dispatcher.
     */
    suspend fun competitions(forceRefresh: Boolean = false): Result<List<FootballCompetitionDto>> = withContext(Dispatchers.IO) {
        loadCompetitions(forceRefresh)
    }

}
