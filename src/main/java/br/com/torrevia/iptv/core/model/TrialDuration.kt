/*
 * Formats a trial length in hours as a Portuguese label.
 */
package br.com.torrevia.iptv.core.model

object TrialDuration {
    /**
     * Only 72 becomes days; for example, 48 gives "48 horas".
     */
    fun label(hours: Int): String = when (hours) {
        3 -> "3 horas"
        72 -> "3 dias"
        else -> "$hours horas"
    }
}
