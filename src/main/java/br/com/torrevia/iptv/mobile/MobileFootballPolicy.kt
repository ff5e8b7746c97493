/*
 * Works out a match's kickoff time in epoch milliseconds and decides whether the match can be
 * watched now. kickoff tries three timestamp fields first, then falls back to date plus time read
 * in the match's own time zone. A result of 0 means the kickoff is unknown, and available then
 * returns false.
 */
package br.com.torrevia.iptv.mobile

import br.com.torrevia.iptv.core.network.FootballMatchDto
import br.com.torrevia.iptv.core.performance.IsoTimestamp
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object MobileFootballPolicy {
    fun kickoff(match: FootballMatchDto): Long {
        listOf(match.startAtUtc, match.datetime, match.startAt).forEach { candidate ->
            val parsed = IsoTimestamp.parse(candidate)
            // Only a positive result counts, so the first field that yields one wins and the later
            // fields are skipped.
            if (parsed > 0L) return parsed
        }
        // The fallback needs yyyy-MM-dd and HH:mm or HH:mm:ss; any other shape gives 0.
        if (!match.date.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) || !match.time.matches(Regex("\\d{2}:\\d{2}(:\\d{2})?"))) return 0L
        val zone = match.timezone.ifBlank { "America/Sao_Paulo" }
        // An unknown zone ID returns 0 here instead of letting getTimeZone quietly fall back to
        // GMT.
        if (zone !in TimeZone.getAvailableIDs()) return 0L
        return runCatching {
            val layout = if (match.time.length == 8) "yyyy-MM-dd HH:mm:ss" else "yyyy-MM-dd HH:mm"
            SimpleDateFormat(layout, Locale.ROOT).apply {
                // A non-lenient parse throws on out-of-range fields such as hour 25, and
                // runCatching turns that into 0.
                isLenient = false
                timeZone = TimeZone.getTimeZone(zone)
            }.parse("${match.date} ${match.time}")?.time ?: 0L
        }.getOrDefault(0L)
    }

    fun available(match: FootballMatchDto, now: Long): Boolean {
        // status is matched in lowercase and statusCode in uppercase, so either field alone can
        // block the match.
        if (match.isFinished || match.status.lowercase() in setOf("finished", "expired", "postponed", "cancelled", "canceled", "suspended", "abandoned") || match.statusCode.uppercase() in setOf("FT", "AET", "PEN", "PST", "POST", "CANC", "CANCELLED", "SUSP", "INT", "ABD", "AWD", "WO")) return false
        val start = kickoff(match)
        // Available from 15 minutes before kickoff until 6 hours after it.
        return start > 0L && now >= start - 15 * 60_000L && now < start + 6 * 60 * 60_000L
    }
}
