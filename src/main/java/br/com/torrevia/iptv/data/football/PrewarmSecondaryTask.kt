/*
 * Fetches only the football data the caller marks as absent: the month's schedule and, for a
 * positive competition id, that month's calendar and the standings, all started together in one
 * coroutine scope.
 */
package br.com.torrevia.iptv.data.football

import kotlin.Result
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal class PrewarmSecondaryTask(
    private val hasSchedule: Boolean,
    private val competitionId: Int,
    private val hasCalendar: Boolean,
    private val hasStandings: Boolean,
    private val repository: FootballRepository,
    private val month: String,
) {
    // Loads the missing pieces in parallel; yields the standings result, or null when standings were not loaded.
    suspend fun run(): Result<FootballStandingsUi>? =
        coroutineScope {
            val scheduleJob = if (!hasSchedule) {
                async { repository.schedule(month) }
            } else {
                null
            }
            // A competitionId of zero or below skips both calendar and standings, so run then
            // yields null.
            val calendarJob = if (competitionId > 0 && !hasCalendar) {
                async { repository.calendar(competitionId, month) }
            } else {
                null
            }
            val standingsJob = if (competitionId > 0 && !hasStandings) {
                async { repository.standings(competitionId) }
            } else {
                null
            }
            // The schedule and calendar results are awaited only for completion and then
            // discarded; the last expression supplies the return value.
            scheduleJob?.await()
            calendarJob?.await()
            standingsJob?.await()
        }
}
