/*
 * Loads one date's matches on the IO dispatcher, returning a dayCache entry keyed by the date
 * string while fresh accepts it. Otherwise it rechecks the entry under dayMutex, queries the API
 * and maps the matches without resolving channels. A success updates the cache and is persisted,
 * and a failure falls back to that date's earlier entry unless the error is a cancellation.
 */
package br.com.torrevia.iptv.data.football

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Partidas do dia — cache 45s + rede serializada + snapshot em cache como fallback. */
internal suspend fun FootballRepository.day(forceRefresh: Boolean, date: String): Result<FootballDayUi> =
    withContext(Dispatchers.IO) {
        if (!forceRefresh) fresh(dayCache[date], FootballRepository.DAY_TTL_MS)?.let { return@withContext Result.success(it) }

        // Confere o cache de novo depois de obter o lock.
        dayMutex.withLock {
            // A single mutex covers every date, so a fetch for one date waits behind a fetch for
            // any other.
            if (!forceRefresh) fresh(dayCache[date], FootballRepository.DAY_TTL_MS)?.let { return@withLock Result.success(it) }
            val stale = dayCache[date]?.value
            runCatching {
                val response = api.footballDay(bearer(), date)
                if (!response.ok) {
                    error(response.message.ifBlank { "Não foi possível carregar as partidas de $date." })
                }
                FootballDayUi(
                    date = response.date.ifBlank { date },
                    matches = mapMatches(response.matches, resolveChannels = false),
                )
            }.onSuccess { day ->
                val now = nowMs()
                // The entry is keyed by the requested date even when the response reports another,
                // so the next lookup for this request finds it.
                dayCache[date] = TimedValue(day, now)
                persistDay(day, now)
            }.recoverCatching { error ->
                if (error is CancellationException || stale == null) throw error
                stale
            }
        }
    }
