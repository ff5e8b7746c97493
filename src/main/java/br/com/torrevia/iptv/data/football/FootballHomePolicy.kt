/*
 * Checks, reinterprets and retries loads of the football home schedule. validate rejects malformed
 * responses, project turns one match's upstream fields into a locally derived status or drops it,
 * and current applies project to stored two-day state against the São Paulo clock. retry gives a
 * suspending load one more attempt after a transient failure.
 */
package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballHomeResponse
import br.com.torrevia.iptv.core.network.FootballMatchDto
import br.com.torrevia.iptv.core.performance.IsoTimestamp
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import retrofit2.HttpException

object FootballHomePolicy {
    /**
     * Millisecond windows: a match becomes watchable 15 minutes before start, a live heartbeat
     * counts for 90 seconds, live ends 6 hours after start, review ends after 3 hours, and state
     * is old after 3 minutes.
     */
    private const val StartGrace: Long = 15 * 60_000
    private const val HeartbeatFreshness: Long = 90_000
    private const val LiveWindowLimit: Long = 6 * 60 * 60_000
    private const val ReviewWindowLimit: Long = 3 * 60 * 60_000
    private const val StateAge: Long = 3 * 60_000
    private const val RetryDelay: Long = 1_000

    // ISO timestamps by default; with utc, a strict "yyyy-MM-dd HH:mm:ss" in UTC (0 when unparseable).
    private fun timestamp(value: String, utc: Boolean = false): Long {
        if (!utc) return IsoTimestamp.parse(value)
        return try {
            SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss",
                Locale.US,
            ).apply {
                isLenient = false
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse(value)?.time ?: 0L
        } catch (e: Exception) {
            0L
        }
    }

    fun validate(response: FootballHomeResponse) {
        val days = response.days
        // Exactly two entries with different dates are required; two entries sharing a date fail.
        require(days.size == 2 && days.map { it.date }.distinct().size == 2) { "Lista incompleta." }
        require(response.ok && response.days.any { it.available }) { "Agenda de futebol indisponível." }
        val dateFormat = Regex("\\d{4}-\\d{2}-\\d{2}")
        response.days.forEach { day ->
            require(day.date.matches(dateFormat)) { "Data invÃ¡lida." }
            day.matches.forEach { match ->
                require(
                    match.id.isNotBlank() &&
                        match.date == day.date &&
                        match.home.name.isNotBlank() &&
                        match.away.name.isNotBlank() &&
                        timestamp(match.datetime.ifBlank { match.startAt }) > 0,
                ) { "Partida invÃ¡lida." }
            }
        }
    }

    fun project(
        match: FootballMatchDto,
        now: Long = System.currentTimeMillis(),
    ): FootballMatchDto? {
        val upstreamStatus = match.sourceStatus.lowercase(Locale.ROOT)
        val upstreamStage = match.sourceStage.lowercase(Locale.ROOT)
        // Any one signal here marks the match as over, and it is dropped: the local flag, status,
        // status code, upstream status, stage id or stage text.
        val terminal = match.isFinished ||
            match.status in setOf("finished", "expired") ||
            match.statusCode.uppercase(Locale.ROOT) in setOf("FT", "AET", "PEN", "CANC", "PST") ||
            upstreamStatus in setOf("finished", "postponed", "cancelled", "canceled", "abandoned", "walkover") ||
            match.sourceStageId in setOf(3, 8, 10, 11, 54, 4, 5, 9, 36, 37, 43) ||
            Regex(
                "finished|after extra|after penalties|postponed|" +
                    "cancelled|abandoned|walkover|delayed",
            ).containsMatchIn(upstreamStage)
        if (terminal) return null

        val start = timestamp(match.datetime.ifBlank { match.startAt })
        if (start <= 0) return null
        val heartbeat = timestamp(match.sourceUpdatedAt, true).takeIf { it > 0 }
        // Live needs an upstream live signal plus a heartbeat, parsed in UTC, that is not in the
        // future, is under 90 seconds old, and falls within 6 hours of start; a missing or
        // unparseable heartbeat rules it out.
        val activeLive = (
            upstreamStatus == "live" ||
                match.sourceStageId in setOf(2, 6, 7, 12, 13, 38, 45, 46) ||
                Regex("live|half|extra time|penalt").containsMatchIn(upstreamStage)
            ) &&
            heartbeat != null &&
            heartbeat <= now &&
            now - heartbeat < HeartbeatFreshness &&
            now < start + LiveWindowLimit

        // With start 20:00: at 19:40 it is scheduled, at 19:50 available, from 20:00 live while
        // the heartbeat is fresh, otherwise available until 23:00, and after that it is dropped.
        val effectiveStatus = when {
            now < start - StartGrace -> "scheduled"
            now < start -> "available"
            activeLive -> "live"
            now <= start + ReviewWindowLimit -> "available"
            else -> return null
        }

        // Every status field is rewritten so the UI sees only the derived state; an available
        // match past its start is labelled as awaiting confirmation rather than watch now.
        return match.copy(
            status = effectiveStatus,
            statusLabel = when (effectiveStatus) {
                "live" -> "Ao vivo"
                "available" -> if (now >= start) "Aguardando confirmação" else "Assistir agora"
                else -> "Agendado"
            },
            statusCode = if (effectiveStatus == "live") "LIVE" else "NS",
            isLive = effectiveStatus == "live",
            isFinished = false,
        )
    }

    fun current(
        home: FootballHomeUi,
        now: Long = System.currentTimeMillis(),
    ): FootballHomeUi {
        // Dates follow São Paulo time, so today and tomorrow roll over at local midnight.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
        }
        val dates = arrayOf(
            dateFormat.format(Date(now)),
            dateFormat.format(Date(now + 24L * 60L * 60_000L)),
        )
        // Only stored days whose date matches one of these two dates are kept, and matches whose
        // projected date differs from the day are dropped. The rest are sorted by datetime string,
        // then by id.
        val days = dates.map { date ->
            val matches = home.days.firstOrNull { it.date == date }?.matches
                .orEmpty()
                .mapNotNull { matchState ->
                    project(matchState.match, now)
                        ?.takeIf { it.date == date }
                        ?.let { matchState.copy(match = it) }
                }
                .sortedWith(compareBy<FootballMatchUi> { it.match.datetime }.thenBy { it.match.id })
            FootballDayUi(date, matches)
        }
        // Once set, staleness stays set; otherwise it turns on when generatedAt is more than 3
        // minutes before now.
        return home.copy(
            days = days,
            stale = home.stale || now - timestamp(home.generatedAt) > StateAge,
        )
    }

    /**
     * Cancellation is rethrown at once. An IOException or HTTP 502, 503 or 504 gets one more try
     * after 1 second, and a failure there propagates; any other error propagates immediately.
     */
    suspend fun <T> retry(block: suspend () -> T): T = try {
        block()
    } catch (caught: CancellationException) {
        throw caught
    } catch (first: Exception) {
        val retryable = first is IOException ||
            (first is HttpException && first.code() in setOf(502, 503, 504))
        if (!retryable) throw first
        delay(RetryDelay)
        block()
    }
}
