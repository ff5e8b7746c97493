package br.com.torrevia.iptv.core.network

/**
 * An absent plans key gives an empty list.
 */
data class PlansResponse(
    val ok: Boolean = false,
    val message: String = "",
    val plans: List<PlanDto> = emptyList(),
)
