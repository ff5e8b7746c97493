package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.data.football.FootballRepository.TimedValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

internal suspend fun FootballRepository.calendar(
    competitionId: Int,
    month: String,
    forceRefresh: Boolean = false,
): Result<FootballCalendarUi> {
    val key = "$competitionId|$month"
    if (!forceRefresh) {
        // Cached entries younger than 300_000 ms (5 minutes) are returned without any request.
        calendarCache[key].fresh(FootballRepository.CALENDAR_TTL_MS)?.let { return Result.success(it) }
    }
    // Reusa o `schedule` e so filtra as partidas desta competicao, em vez de buscar o
    // `/football/calendar` dedicado logo de cara.
    schedule(month, forceRefresh).onSuccess { schedule ->
        val label = competitionsCache?.value?.firstOrNull { it.id == competitionId }?.label ?: ""
        val filtered = schedule.matches.filter { it.match.league.id == competitionId }
        val ui = FootballCalendarUi(
            competitionId = competitionId,
            competitionLabel = label,
            month = month,
            matches = filtered,
            generatedAt = schedule.generatedAt,
        )
        // Only a non-empty filtered result is cached, with the current time as its age.
        if (ui.matches.isNotEmpty()) {
            calendarCache[key] = TimedValue(ui, nowMs())
            return Result.success(ui)
        }
        // A lista global veio vazia pra esta competicao. Nao concluimos "0 jogos" e caimos
        // pro fetch direcionado abaixo. Re-checa o cache primeiro (single-flight) antes de
        // bater na rede.
    }
    // Se OUTRO `calendar` (mesma competicao, mesmo mes) ja buscou enquanto esperavamos o
    // lock, o cache apos adquirir o lock ja responde — sem rede duplicada.
    calendarMutex.withLock {
        if (!forceRefresh) {
            // An empty cached calendar is no answer here, or the targeted fetch
            // would never run.
            calendarCache[key].fresh(FootballRepository.CALENDAR_TTL_MS)?.takeIf { it.matches.isNotEmpty() }?.let { return Result.success(it) }
        }
        // Mantem o ultimo calendario bom da competicao/mes: se o fetch falhar (rede/servidor),
        // servimos esse em vez de deixar a aba vazia.
        val last = calendarCache[key]?.value
        return runCatching {
            val response = api.footballCalendar(
                authorization = bearer(),
                competitionId = competitionId,
                month = month,
            )
            // A blank server message falls back to a fixed text, so the error always has a
            // message.
            if (!response.ok) {
                throw IllegalStateException(
                    response.message.takeIf(String::isNotBlank)
                        ?: "Calend\u00c3\u00a1rio indispon\u00c3\u00advel no Flashscore.",
                )
            }
            // Label and month come from the response, not from the request arguments.
            FootballCalendarUi(
                competitionId = response.competitionId,
                competitionLabel = response.competitionLabel,
                month = response.month,
                matches = mapMatches(response.matches, false),
                generatedAt = response.generatedAt,
            )
        }.onSuccess { ui ->
            val savedAt = nowMs()
            calendarCache[key] = TimedValue(ui, savedAt)
            // Only successful fetches are persisted. The fallback value is returned but never
            // saved again.
            persistCalendar(ui, savedAt)
        }.recoverCatching { error ->
            if (error is CancellationException || last == null) throw error
            last
        }
    }
}
