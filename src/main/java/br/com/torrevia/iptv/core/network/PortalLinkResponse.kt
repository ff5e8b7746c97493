package br.com.torrevia.iptv.core.network

/**
 * url stays empty when the server sends none.
 */
data class PortalLinkResponse(
    val ok: Boolean = false,
    val url: String = "",
    val message: String = "",
)
