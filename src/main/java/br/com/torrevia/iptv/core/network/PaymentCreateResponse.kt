package br.com.torrevia.iptv.core.network

/**
 * payment and plan stay null when the server sends none; the same type reads error bodies.
 */
data class PaymentCreateResponse(
    val ok: Boolean = false,
    val message: String = "",
    val payment: PaymentDto? = null,
    val plan: PaymentPlanDto? = null,
)
