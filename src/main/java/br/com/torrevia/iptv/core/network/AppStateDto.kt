package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * The client state as app_login and app_state send it. Absent keys keep these defaults; the
 * trial lasts 72 hours unless trial_duration_hours says otherwise.
 */
data class AppStateDto(
    @Json(name = "is_trial") val isTrial: Boolean = false,
    @Json(name = "trial_expires_at") val trialExpiresAt: String = "",
    @Json(name = "client_id") val clientId: Int = 0,
    val active: Boolean = false,
    val reason: String = "",
    val message: String = "",
    @Json(name = "customer_name") val customerName: String = "",
    @Json(name = "expires_at") val expiresAt: String = "",
    val iptv: IptvDto = IptvDto(),
    @Json(name = "provisioning_version") val provisioningVersion: Long = 0L,
    val banners: List<BannerDto> = emptyList(),
    @Json(name = "home_featured") val homeFeatured: HomeFeaturedDto = HomeFeaturedDto(),
    val appearance: AppAppearanceDto = AppAppearanceDto(),
    @Json(name = "offline_grace_seconds") val offlineGraceSeconds: Long = 0L,
    @Json(name = "catalog_provider") val catalogProvider: CatalogProviderDto = CatalogProviderDto(),
    @Json(name = "trial_duration_hours") val trialDurationHours: Int = 72,
)
