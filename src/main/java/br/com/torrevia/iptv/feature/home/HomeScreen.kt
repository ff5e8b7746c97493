package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

private const val BANNER_INTERVAL_MS = 14_000L

// Never scrolls the vertical list on its own to bring a focused child into view.
private val HomeVerticalBringIntoViewSpec = object : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float = 0f
}

// Scale factor applied to the home screen's dimensions.
private val LocalHomeUiScale: ProvidableCompositionLocal<Float> = compositionLocalOf { 1f }

/**
 * Scales a dp value by the local factor, which is 1 when no provider sets it.
 */
@Composable
private fun hd(value: Float): Dp = (LocalHomeUiScale.current * value).dp

/**
 * Rounds the scaled count and never returns less than 1, so 3 at scale 0.4 gives 1.2, rounded to
 * 1.
 */
@Composable
private fun hi(value: Int): Int = (value.toFloat() * LocalHomeUiScale.current).roundToInt().coerceAtLeast(1)
