/*
 * Gives the device one persisted id: the first call derives it from ANDROID_ID or a random UUID
 * and commits it to private preferences, and later calls return the saved value. @Synchronized
 * keeps concurrent first calls from saving two different ids.
 */
package br.com.torrevia.iptv.core.provisioning

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

import java.security.MessageDigest
import java.util.UUID

object DeviceIdentity {
    @SuppressLint("HardwareIds")
    @Synchronized
    fun id(context: Context): String {
        val prefs = context.getSharedPreferences("torrevia_device_identity", Context.MODE_PRIVATE)
        // A blank saved value counts as absent and is generated again.
        prefs.getString("device_id", null)?.takeIf { it.isNotBlank() }?.let { return it }

        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val deviceId = initialId(androidId)

        // A failed synchronous write throws rather than returning an id that would change on the
        // next call.
        check(prefs.edit().putString("device_id", deviceId).commit()) {
            "Não foi possível salvar a identidade do aparelho."
        }
        return deviceId
    }

    @SuppressLint("HardwareIds")
    fun isStableForTrial(context: Context): Boolean {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // False when the saved id was a UUID fallback or was derived from a different ANDROID_ID.
        return !androidId.isNullOrBlank() &&
                androidId != "unknown" &&
                androidId != "9774d56d682e549c" &&
                id(context) == initialId(androidId)
    }

    // Hashes a usable ANDROID_ID into a stable id; otherwise falls back to a random UUID.
    internal fun initialId(androidId: String?): String = androidId
        ?.takeIf { it.isNotBlank() && it != "unknown" && it != "9774d56d682e549c" }
        ?.let { stable ->
            val digest = MessageDigest.getInstance("SHA-256").digest(stable.toByteArray())
            digest.joinToString("") { "%02x".format(it) }.take(40)
        }
        ?: UUID.randomUUID().toString()
}
