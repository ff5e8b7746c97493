package br.com.torrevia.iptv.core.provisioning

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Formats of `trial_expires_at` and `server_time`; values without an offset are São Paulo time. */
private val TRIAL_TIME_PATTERNS = listOf(
    "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
    "yyyy-MM-dd'T'HH:mm:ssXXX",
    "yyyy-MM-dd HH:mm:ssXXX",
    "yyyy-MM-dd'T'HH:mm:ss",
    "yyyy-MM-dd HH:mm:ss",
)

/**
 * Parses a backend trial instant. Throws on a blank or unparsable value, so callers decide the
 * fallback.
 */
fun parseTrialTime(value: String?): Date {
    val text = value?.trim().orEmpty()
    require(text.isNotEmpty()) { "Horário vazio." }
    for (pattern in TRIAL_TIME_PATTERNS) {
        val format = SimpleDateFormat(pattern, Locale.US)
        format.isLenient = false
        format.timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
        val position = ParsePosition(0)
        val date = format.parse(text, position)
        // The whole text must match, so a date-time with trailing garbage is rejected.
        if (date != null && position.index == text.length) return date
    }
    throw IllegalArgumentException("Horário inválido: $text")
}
