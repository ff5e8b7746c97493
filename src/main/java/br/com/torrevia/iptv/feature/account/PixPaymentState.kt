/*
 * Classifies PIX charge statuses as closed, chooses a Portuguese message from status and detail,
 * and formats amounts in reais.
 */
package br.com.torrevia.iptv.feature.account

// Status que encerram a cobrança PIX.
fun pixUnavailable(status: String): Boolean = status.trim().lowercase() in setOf(
    "rejected",
    "cancelled",
    "canceled",
    "refunded",
    "charged_back",
    "error",
)

/**
 * Status is trimmed and lowercased as in pixUnavailable, but detail must match exactly, including
 * case and spaces.
 */
fun pixUnavailableMessage(status: String, detail: String): String =
    when {
        status.trim().lowercase() == "rejected" && detail == "rejected_high_risk" ->
            "Mercado Pago recusou a cobrança por avaliação de risco. Consulte o administrador."
        // Other rejected details get the generic refusal, and every other status, even an unknown
        // one, gets the closed-charge text.
        status.trim().lowercase() == "rejected" ->
            "Cobrança recusada pelo Mercado Pago."
        else -> "Esta cobrança foi encerrada e não pode ser paga."
    }

/**
 * Formats an amount in Brazilian reais, e.g. 12.5 gives "R$ 12,50".
 */
fun pixCurrency(value: Double): String =
    java.text.NumberFormat.getCurrencyInstance(java.util.Locale("pt", "BR")).format(value)
