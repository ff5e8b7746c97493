package br.com.torrevia.iptv.core.provisioning

/**
 * Order matters: an active session reaches the catalog whatever its reason.
 */
fun sessionAccessGate(active: Boolean, isTrial: Boolean, reason: String): SessionAccessGate = when {
    active -> SessionAccessGate.CATALOG
    reason == "awaiting_credential" -> SessionAccessGate.PROVISIONING
    isTrial && reason == "license_expired" -> SessionAccessGate.TRIAL_EXPIRED
    else -> SessionAccessGate.ACCOUNT
}

/** Where a session may go: the catalog, the provisioning wait, the trial-ended signup or the account/plans screen. */
enum class SessionAccessGate { CATALOG, PROVISIONING, TRIAL_EXPIRED, ACCOUNT }
