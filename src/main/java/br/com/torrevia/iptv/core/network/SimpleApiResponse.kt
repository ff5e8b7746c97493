package br.com.torrevia.iptv.core.network

/**
 * Replies that carry only a verdict; an absent ok reads as not ok.
 */
data class SimpleApiResponse(
    val ok: Boolean = false,
    val message: String = "",
)
