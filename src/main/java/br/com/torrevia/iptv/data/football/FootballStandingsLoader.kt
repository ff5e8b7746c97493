/*
 * Loads standings for one competition id: it returns a cached entry while `repository.fresh`
 * accepts it within a three-minute TTL, and otherwise fetches under the repository's standings
 * mutex. The response is rebuilt with the teams in group rows and the knockout matches passed
 * through the repository's localizers, then cached with its save time and persisted. If the fetch
 * or its check fails, the previously cached standings are returned when present.
 */
package br.com.torrevia.iptv.data.football

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

internal class FootballStandingsLoader(
    private val repository: FootballRepository,
    private val competitionId: Int,
    private val forceRefresh: Boolean
) {
    companion object {
        /**
         * Three minutes: 3 * 60_000 = 180,000 ms.
         */
        private const val STANDINGS_TTL_MS = 3 * 60_000L
    }

    suspend fun load(): Result<FootballStandingsUi> {
        fun cachedIfFresh(): FootballStandingsUi? =
            repository.fresh(
                entry = repository.standingsCache[competitionId],
                ttlMs = STANDINGS_TTL_MS
            )

        // This check runs before taking the lock, and forceRefresh skips it.
        if (!forceRefresh) cachedIfFresh()?.let { return Result.success(it) }

        return repository.standingsMutex.withLock {
            // The cache is checked again inside the lock, since another caller may have refreshed
            // this entry while this one waited.
            if (!forceRefresh) cachedIfFresh()?.let { return@withLock Result.success(it) }

            val staleAfterFailure = repository.standingsCache[competitionId]?.value
            runCatching {
                val response = repository.api.footballStandings(
                    authorization = repository.bearer(),
                    id = competitionId
                )
                // A response with ok false becomes an IllegalStateException, which routes into the
                // stale fallback below.
                check(response.ok) { response.message.ifBlank { "Classifica\u00c3\u00a7\u00c3\u00a3o indispon\u00c3\u00advel no Flashscore." } }
                FootballStandingsUi(
                    competitionId = response.competitionId,
                    competitionLabel = response.competitionLabel,
                    season = response.season,
                    logo = response.logo,
                    available = response.available,
                    groups = response.groups.map { group ->
                        group.copy(rows = group.rows.map { row ->
                            row.copy(team = repository.localizeTeam(row.team))
                        })
                    },
                    knockout = response.knockout.map { round ->
                        round.copy(matches = round.matches.map { match -> repository.localizeMatch(match) })
                    },
                    currentStage = response.currentStage,
                    format = response.format,
                    message = response.message
                )
            }.onSuccess { standings ->
                val now = repository.nowMs()
                // The cache is written and persisted only on success, so a failed fetch leaves the
                // earlier entry untouched.
                repository.standingsCache[competitionId] = FootballRepository.TimedValue(
                    value = standings,
                    savedAtMs = now
                )
                repository.persistStandings(standings, now)
            }.recoverCatching { error ->
                if (error is CancellationException || staleAfterFailure == null) throw error
                staleAfterFailure
            }
        }
    }
}
