package br.com.torrevia.iptv.core.model

/**
 * Credentials of the IPTV provider account. version is the backend's provisioning_version, which
 * the catalog compares with the one it last synced.
 */
data class IptvProvisioning(
    val enabled: Boolean = false,
    val server: String = "",
    val username: String = "",
    val password: String = "",
    val m3uUrl: String = "",
    val version: Long = 0L,
) {
    /** True when server, username and password are all present and provisioning is enabled. */
    val isXtreamReady: Boolean
        get() = enabled && server.isNotBlank() && username.isNotBlank() && password.isNotBlank()
}
