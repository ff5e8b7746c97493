/*
 * Converts a second-precision ISO-8601 timestamp to epoch milliseconds. It rewrites Z and colon
 * offsets into the numeric offset that SimpleDateFormat's Z pattern accepts.
 */
package br.com.torrevia.iptv.core.performance

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

/** Parses ISO-8601 with optional colon offset or Z, without locale or timezone drift. */
object IsoTimestamp {
    private val colonOffset = Regex("([+-]\\d{2}):(\\d{2})$")

    fun parse(value: String): Long {
        var raw = value.trim()
        if (raw.endsWith("Z")) raw = raw.dropLast(1) + "+0000"
        raw = colonOffset.replace(raw, "$1$2")
        return try {
            val position = ParsePosition(0)
            // A fresh formatter is built per call. Non-lenient parsing rejects out-of-range
            // fields.
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).apply {
                isLenient = false
            }
            val parsed = formatter.parse(raw, position)
            // Text that fails to parse or leaves characters unread, such as fractional seconds,
            // returns 0.
            if (parsed == null || position.index != raw.length) 0L else parsed.time
        } catch (_: IllegalArgumentException) {
            0L
        }
    }
}
