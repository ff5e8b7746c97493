/*
 * Holds one telemetry event as plain values: only eventType is required, text fields default to
 * empty strings, and numeric fields default to null when they do not apply.
 */
package br.com.torrevia.iptv.core.telemetry

data class PendingTelemetryEvent(
    val eventType: String,
    val screen: String = "",
    val contentType: String = "",
    val contentKey: String = "",
    val contentTitle: String = "",
    val contentSubtitle: String = "",
    val valueMs: Long? = null,
    val positionMs: Long? = null,
    val previousPositionMs: Long? = null,
    val httpMethod: String = "",
    val httpPath: String = "",
    val httpStatus: Int? = null,
    val errorCode: String = "",
)
