/*
 * Resolves the device's public IP, approximate location and network provider from a geo-IP JSON
 * service, and keeps the last profile with a non-blank IP in private SharedPreferences. resolve
 * first reads the stored timestamp and returns the cached profile when it is under an hour old,
 * unless forced. Otherwise it makes a blocking OkHttp call on the IO dispatcher and saves a usable
 * result. On any failure it falls back to the cache, or to an empty profile.
 */
package br.com.torrevia.iptv.core.telemetry

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Lê o IP público e a geolocalização aproximada, guardando o último resultado válido
 * em cache por até uma hora.
 */
class NetworkProfileResolver(
    context: Context,
    private val http: OkHttpClient,
) {
    private val prefs = context.applicationContext.getSharedPreferences("torrevia_network_profile", Context.MODE_PRIVATE)

    suspend fun resolve(force: Boolean = false): NetworkProfile = withContext(Dispatchers.IO) {
        val cachedAt = prefs.getLong(KEY_SAVED_AT, 0)
        // A cachedAt of 0 means nothing was ever saved, so the cache is skipped. For example, a
        // save 30 minutes ago gives 1,800,000 ms, which is below CACHE_MS of 3,600,000, so the
        // stored copy is returned with no network call.
        if (!force && cachedAt > 0 && System.currentTimeMillis() - cachedAt < CACHE_MS) {
            // If the stored IP is blank, cached() yields null and execution falls through to the
            // live lookup.
            cached()?.let { return@withContext it }
        }

        // runCatching turns HTTP errors, JSON parse failures and the error() calls below into a
        // null result, so resolve does not throw for these.
        val live = runCatching {
            val request = Request.Builder()
                .url(lookupBase() + "?fields=success,ip,city,region,country,country_code,latitude,longitude,timezone,connection")
                .header("Accept", "application/json")
                .header("User-Agent", "TorreVia-TV")
                .build()
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("HTTP ${response.code}")
                // A missing body becomes an empty string, which the JSONObject constructor
                // rejects, so it ends as a failed lookup.
                val body = response.body?.string().orEmpty()
                val root = JSONObject(body)
                if (!root.optBoolean("success", false)) error("Consulta de rede indisponível")
                // A missing connection object is replaced by an empty one, so isp, org and asn
                // become empty strings.
                val connection = root.optJSONObject("connection") ?: JSONObject()
                // Latitude and longitude are kept as text. A JSON null, whose toString is "null",
                // becomes an empty string instead.
                NetworkProfile(
                    publicIp = root.optString("ip"),
                    city = root.optString("city"),
                    region = root.optString("region"),
                    country = root.optString("country"),
                    countryCode = root.optString("country_code"),
                    latitude = root.opt("latitude")?.toString()?.takeIf { it != "null" }.orEmpty(),
                    longitude = root.opt("longitude")?.toString()?.takeIf { it != "null" }.orEmpty(),
                    timezone = root.optJSONObject("timezone")?.optString("id").orEmpty(),
                    isp = connection.optString("isp"),
                    org = connection.optString("org"),
                    asn = connection.optString("asn"),
                )
            }
        }.getOrNull()

        // A response with a blank IP is treated like a failure, so it never overwrites a stored
        // profile.
        if (live != null && live.publicIp.isNotBlank()) {
            save(live)
            live
        } else {
            // A stale cached profile is still returned here regardless of its age;
            // NetworkProfile() is used only when no IP was ever saved.
            cached() ?: NetworkProfile()
        }
    }

    /** The geo-IP service; the system property `torrevia.geoip.url` (ending in "/") names another one. */
    private fun lookupBase(): String =
        System.getProperty("torrevia.geoip.url")?.takeIf { it.isNotBlank() } ?: "https://ipwho.is/"

    /**
     * Rebuilds a profile from the stored strings; a blank stored IP means there is no usable
     * cache.
     */
    private fun cached(): NetworkProfile? {
        val ip = prefs.getString(KEY_IP, "").orEmpty()
        if (ip.isBlank()) return null
        return NetworkProfile(
            publicIp = ip,
            city = prefs.getString(KEY_CITY, "").orEmpty(),
            region = prefs.getString(KEY_REGION, "").orEmpty(),
            country = prefs.getString(KEY_COUNTRY, "").orEmpty(),
            countryCode = prefs.getString(KEY_COUNTRY_CODE, "").orEmpty(),
            latitude = prefs.getString(KEY_LATITUDE, "").orEmpty(),
            longitude = prefs.getString(KEY_LONGITUDE, "").orEmpty(),
            timezone = prefs.getString(KEY_TIMEZONE, "").orEmpty(),
            isp = prefs.getString(KEY_ISP, "").orEmpty(),
            org = prefs.getString(KEY_ORG, "").orEmpty(),
            asn = prefs.getString(KEY_ASN, "").orEmpty(),
        )
    }

    /**
     * Stores the current time together with every field in a single edit; apply writes to disk
     * asynchronously.
     */
    private fun save(value: NetworkProfile) {
        prefs.edit()
            .putLong(KEY_SAVED_AT, System.currentTimeMillis())
            .putString(KEY_IP, value.publicIp)
            .putString(KEY_CITY, value.city)
            .putString(KEY_REGION, value.region)
            .putString(KEY_COUNTRY, value.country)
            .putString(KEY_COUNTRY_CODE, value.countryCode)
            .putString(KEY_LATITUDE, value.latitude)
            .putString(KEY_LONGITUDE, value.longitude)
            .putString(KEY_TIMEZONE, value.timezone)
            .putString(KEY_ISP, value.isp)
            .putString(KEY_ORG, value.org)
            .putString(KEY_ASN, value.asn)
            .apply()
    }

    companion object {
        /**
         * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
         */
        private const val CACHE_MS = 60L * 60L * 1000L
        /**
         * cached() and save() must use the same key for each field, or values written by one are
         * not found by the other.
         */
        private const val KEY_SAVED_AT = "saved_at"
        private const val KEY_IP = "ip"
        private const val KEY_CITY = "city"
        private const val KEY_REGION = "region"
        private const val KEY_COUNTRY = "country"
        private const val KEY_COUNTRY_CODE = "country_code"
        private const val KEY_LATITUDE = "latitude"
        private const val KEY_LONGITUDE = "longitude"
        private const val KEY_TIMEZONE = "timezone"
        private const val KEY_ISP = "isp"
        private const val KEY_ORG = "org"
        private const val KEY_ASN = "asn"
    }
}
