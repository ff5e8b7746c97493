package br.com.torrevia.iptv.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The app's colours for its dark TV screens. [red] is the brand accent of R.color.ultra_red;
 * [text] and [muted] stay readable on [background] and [surface].
 */
object UltraColors {
    /** Brand accent: focus borders, progress, selection (R.color.ultra_red). */
    val red = Color(0xFFE50914)
    /** Primary text. */
    val text = Color(0xFFF5F6F8)
    /** Secondary text: hints, metadata, captions. */
    val muted = Color(0xFFB7C0CB)
    /** Text of secondary actions, a step above [muted]. */
    val sub = Color(0xFFCAD3DF)
    /** Near-black screen background. */
    val background = Color(0xFF0B0B0E)
    /** Dark surface of cards and buttons. */
    val surface = Color(0xFF17171D)

    // Capitalised names some callers use for the same colours (JVM names kept apart).
    @get:JvmName("redAlias") val Red get() = red
    @get:JvmName("textAlias") val Text get() = text
    @get:JvmName("mutedAlias") val Muted get() = muted
    @get:JvmName("surfaceAlias") val Surface get() = surface
}
