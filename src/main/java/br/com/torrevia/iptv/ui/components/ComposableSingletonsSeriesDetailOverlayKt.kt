/*
 * Supplies one content lambda that fills its box and centres a bold, size-10 "VOLTAR" label; the
 * Boolean argument is ignored, so the label never changes with it.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

object ComposableSingletonsSeriesDetailOverlayKt {
    internal val backButtonContent: @Composable BoxScope.(Boolean) -> Unit =
        { _ ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
                propagateMinConstraints = false
            ) {
                // Same text, size and weight as the movie detail overlay's back content, but a
                // separate lambda, so editing one leaves the other unchanged.
                br.com.torrevia.iptv.ui.components.UltraText(
                    text = "VOLTAR",
                    fontSize = 10,
                    bold = true
                )
            }
        }
}
