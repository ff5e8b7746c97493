/*
 * Loads the competition list on the IO dispatcher, returning the cached list while fresh accepts
 * it against COMPETITIONS_TTL unless a refresh is forced. Otherwise it takes competitionsMutex,
 * checks the cache again, fetches from the API, translates country names and sorts the list. It
 * then stores the list with a timestamp and passes it to persistCompetitions. If the fetch fails,
 * the earlier cached list is returned when one exists, and cancellation is always rethrown.
 */
package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballCompetitionDto
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Campeonatos (cache 6h + persistência) — snapshot obsoleto se a rede falhar. */
internal suspend fun FootballRepository.loadCompetitions(forceRefresh: Boolean): Result<List<FootballCompetitionDto>> =
    withContext(Dispatchers.IO) {
        if (!forceRefresh) fresh(competitionsCache, COMPETITIONS_TTL)?.let { return@withContext Result.success(it) }

        competitionsMutex.withLock {
            // This second check lets callers queued on the lock reuse the list fetched by the
            // caller ahead of them.
            if (!forceRefresh) fresh(competitionsCache, COMPETITIONS_TTL)?.let { return@withLock Result.success(it) }
            // The earlier value is captured before the fetch so that a failure can fall back to
            // it, and with none the error is returned.
            val stale = competitionsCache?.value
            runCatching {
                val response = api.footballCompetitions(bearer())
                if (!response.ok) {
                    error(response.message.ifBlank { "Não foi possível carregar os campeonatos Flashscore." })
                }
                response.competitions.map { c -> c.copy(country = FootballPtBr.countryName(c.country)) }
                    .sortedWith(CompetitionPriorityThenLabelComparator(CompetitionPriorityComparator()))
            }.onSuccess { comps ->
                val now = nowMs()
                competitionsCache = TimedValue(comps, now)
                persistCompetitions(comps, now)
            }.recoverCatching { error ->
                if (error is CancellationException || stale == null) throw error
                stale
            }
        }
    }

/**
 * This works out as 6 × 60 × 60,000 ms = 21,600,000 ms, which is six hours.
 */
internal const val COMPETITIONS_TTL = 6L * 60 * 60_000L
