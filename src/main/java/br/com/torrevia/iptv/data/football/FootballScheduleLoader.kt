/*
 * Loads one month's football schedule: it returns a cached calendar while `repository.fresh`
 * accepts it, and otherwise fetches the schedule from the API under the repository's schedule
 * mutex. A successful fetch is cached in memory with its save time and persisted. A failed fetch
 * falls back to the last cached calendar, if there is one.
 */
package br.com.torrevia.iptv.data.football

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

internal class FootballScheduleLoader(
    private val repository: FootballRepository,
    private val month: String,
    private val forceRefresh: Boolean
) {
    companion object {
        /**
         * Five minutes: 5 * 60_000 = 300,000 ms.
         */
        private const val SCHEDULE_TTL_MS = 5 * 60_000L
    }

    suspend fun load(): Result<FootballCalendarUi> {
        fun cachedIfFresh(): FootballCalendarUi? =
            repository.fresh(
                entry = repository.scheduleCache[month],
                ttlMs = SCHEDULE_TTL_MS
            )

        // This check runs before taking the lock, and forceRefresh skips it.
        if (!forceRefresh) cachedIfFresh()?.let { return Result.success(it) }

        return repository.scheduleMutex.withLock {
            // The cache is checked again inside the lock, so callers that waited reuse a calendar
            // another caller has just fetched.
            if (!forceRefresh) cachedIfFresh()?.let { return@withLock Result.success(it) }

            // This value is captured before the request so it can serve as the fallback below.
            val staleAfterFailure = repository.scheduleCache[month]?.value
            runCatching {
                val response = repository.api.footballSchedule(
                    authorization = repository.bearer(),
                    month = month
                )
                check(response.ok) { response.message.ifBlank { "Agenda indispon\u00c3\u00advel." } }
                FootballCalendarUi(
                    competitionId = 0,
                    competitionLabel = response.competitionLabel.ifBlank { "Todos os jogos" },
                    month = response.month.ifBlank { month },
                    matches = repository.mapMatches(response.matches, false),
                    generatedAt = response.generatedAt
                )
            }.onSuccess { calendar ->
                val now = repository.nowMs()
                repository.scheduleCache[month] = FootballRepository.TimedValue(
                    value = calendar,
                    savedAtMs = now
                )
                repository.persistCalendar(calendar, now)
            }.recoverCatching { error ->
                if (error is CancellationException || staleAfterFailure == null) throw error
                staleAfterFailure
            }
        }
    }
}
