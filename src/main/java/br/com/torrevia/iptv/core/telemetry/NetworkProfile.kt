package br.com.torrevia.iptv.core.telemetry

/** Public IP, approximate location and provider of the current network; "" when unknown. */
data class NetworkProfile(
    val publicIp: String = "",
    val city: String = "",
    val region: String = "",
    val country: String = "",
    val countryCode: String = "",
    val latitude: String = "",
    val longitude: String = "",
    val timezone: String = "",
    val isp: String = "",
    val org: String = "",
    val asn: String = "",
)
