/*
 * Holds two content lambdas, a retry label and a back label, each filling its box and centring one
 * UltraText label; neither reads its Boolean argument, so both labels stay fixed whatever value is
 * passed.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

object ComposableSingletonsPlayerPaneKt {
    internal val retryButtonContent: @Composable BoxScope.(Boolean) -> Unit =
        { _ ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
                propagateMinConstraints = false
            ) {
                // Size 16 and bold; the back label below shares size 16 but omits bold, so its
                // weight comes from UltraText's default.
                br.com.torrevia.iptv.ui.components.UltraText(
                    text = "Tentar novamente",
                    fontSize = 16,
                    bold = true
                )
            }
        }

    internal val backButtonContent: @Composable BoxScope.(Boolean) -> Unit =
        { _ ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
                propagateMinConstraints = false
            ) {
                // Because propagateMinConstraints is false, the label is measured at its own size
                // and centred in the full-size box instead of being forced to fill it.
                br.com.torrevia.iptv.ui.components.UltraText(
                    text = "Voltar",
                    fontSize = 16
                )
            }
        }
}
