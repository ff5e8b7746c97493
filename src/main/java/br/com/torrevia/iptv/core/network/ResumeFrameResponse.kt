package br.com.torrevia.iptv.core.network

/**
 * An absent ok reads as not ok.
 */
data class ResumeFrameResponse(
    val ok: Boolean = false,
    val message: String = "",
)
