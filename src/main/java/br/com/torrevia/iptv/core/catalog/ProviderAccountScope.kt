package br.com.torrevia.iptv.core.catalog

import java.security.MessageDigest

/**
 * Names the local data (database, preferences, football cache) of one client on one IPTV
 * provider. The key is stable for the same account and safe in file names.
 */
object ProviderAccountScope {
    fun key(clientId: Int, providerKey: String, server: String): String {
        val provider = "${providerKey.trim()}|${server.trim().trimEnd('/').lowercase()}"
        val digest = MessageDigest.getInstance("SHA-256").digest(provider.toByteArray(Charsets.UTF_8))
        return "client_${clientId}_" + digest.joinToString("") { "%02x".format(it) }.take(16)
    }
}
