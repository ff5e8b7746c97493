/*
 * Turns backend strings into Brazilian Portuguese display text: dates, date-times, payment status
 * messages and statistic labels. dateTime falls back to date, and date falls back to the raw
 * value, so every input yields some text.
 */
package br.com.torrevia.iptv.mobile

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object MobileText {
    private val br = Locale("pt", "BR")

    fun date(value: String): String {
        if (value.isBlank()) return "Sem validade"
        val day = value.take(10)
        // Only the first 10 characters are checked, so yyyy-MM-dd with anything after it becomes
        // dd/MM/yyyy.
        if (day.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) return "${day.substring(8)}/${day.substring(5, 7)}/${day.take(4)}"
        return value
    }

    fun dateTime(value: String): String {
        // Removes the colon from a trailing offset, so +03:00 becomes +0300, the form the Z
        // pattern accepts.
        val normalized = value.replace(Regex("([+-]\\d{2}):(\\d{2})$")) { m -> m.groupValues[1] + m.groupValues[2] }
        // Patterns are tried in order and the first that parses wins; a literal 'Z' suffix is read
        // as UTC.
        val parsed = listOf("yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .firstNotNullOfOrNull { pattern -> runCatching { SimpleDateFormat(pattern, Locale.ROOT).apply { isLenient = false; timeZone = TimeZone.getTimeZone("UTC") }.parse(normalized) }.getOrNull() }
        // The output is always shown in São Paulo time, whatever offset the input carried.
        return if (parsed != null) SimpleDateFormat("dd/MM/yyyy 'às' HH:mm", br).apply { timeZone = TimeZone.getTimeZone("America/Sao_Paulo") }.format(parsed) else date(value)
    }

    /**
     * Matching ignores case, and an unknown status gives an empty string, so callers can hide the
     * detail.
     */
    fun paymentDetail(value: String): String = when (value.lowercase()) {
        "pending", "awaiting_payment", "pending_waiting_transfer", "pending_waiting_payment" -> "Aguardando pagamento."
        "paid", "confirmed", "approved", "received", "accredited" -> "Pagamento confirmado."
        "expired", "cancelled", "canceled" -> "Cobrança encerrada."
        "failed", "rejected", "cc_rejected_high_risk" -> "Cobrança recusada pelo provedor de pagamento."
        "creating", "processing", "in_process" -> "Cobrança em processamento."
        else -> ""
    }

    /**
     * An unknown label is returned unchanged, in its original case.
     */
    fun statistic(value: String): String = when (value.lowercase()) {
        "blocked shots" -> "Finalizações bloqueadas"
        "corner kicks" -> "Escanteios"
        "ball possession" -> "Posse de bola"
        "yellow cards" -> "Cartões amarelos"
        "red cards" -> "Cartões vermelhos"
        "expected goals" -> "Gols esperados"
        "total shots" -> "Finalizações"
        "shots on goal" -> "Finalizações no gol"
        "shots off goal" -> "Finalizações para fora"
        "shots insidebox" -> "Finalizações na área"
        "shots outsidebox" -> "Finalizações fora da área"
        "passes %" -> "Precisão dos passes"
        "passes accurate" -> "Passes certos"
        "total passes" -> "Passes"
        "fouls" -> "Faltas"
        "offsides" -> "Impedimentos"
        "goalkeeper saves" -> "Defesas"
        else -> value
    }
}
