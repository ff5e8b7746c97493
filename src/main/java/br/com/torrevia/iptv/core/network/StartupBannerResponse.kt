package br.com.torrevia.iptv.core.network

/**
 * banner stays null when there is nothing to show.
 */
data class StartupBannerResponse(
    val ok: Boolean = false,
    val banner: StartupBannerDto? = null,
    val message: String = "",
)
