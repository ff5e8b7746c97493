package br.com.torrevia.iptv.core.model

/**
 * The client's access as the backend last sent it; every field has a default. expiresAt is
 * yyyy-MM-dd and lastValidatedAt the epoch ms of the last state the server confirmed.
 */
data class ClientState(
    val isTrial: Boolean = false,
    val trialExpiresAt: String = "",
    val clientId: Int = 0,
    val active: Boolean = false,
    val reason: String = "",
    val message: String = "",
    val customerName: String = "",
    val expiresAt: String = "",
    val provisioning: IptvProvisioning = IptvProvisioning(),
    val banners: List<Banner> = emptyList(),
    val homeFeatured: HomeFeatured = HomeFeatured(),
    val appearance: AppAppearance = AppAppearance(),
    val stateHash: String = "",
    val lastValidatedAt: Long = 0L,
    val offlineGraceSeconds: Long = 0L,
    val providerKey: String = "",
    val trialDurationHours: Int = 72,
) {
    /** Trial length as shown to the user, e.g. "3 dias". */
    val trialDurationLabel: String get() = TrialDuration.label(trialDurationHours)
}
