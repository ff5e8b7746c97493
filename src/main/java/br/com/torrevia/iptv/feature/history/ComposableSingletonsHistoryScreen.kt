/*
 * Keeps two reusable composables for the history screen: a muted empty-state message and the label
 * for a clear-history action.
 */
package br.com.torrevia.iptv.feature.history

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

internal object ComposableSingletonsHistoryScreen {
    val emptyHistoryMessage: @Composable (BoxScope.(Boolean) -> Unit) = { _ ->
        UltraText("Nenhum conteúdo assistido ainda.", fontSize = 14, color = UltraColors.muted)
    }
    /**
     * Both lambdas ignore their Boolean argument. Here the Box fills its parent slot so the small
     * bold red label sits centred.
     */
    val clearHistoryButton: @Composable (BoxScope.(Boolean) -> Unit) = { _ ->
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            UltraText("LIMPAR HISTÓRICO", fontSize = 10, color = UltraColors.red, bold = true)
        }
    }
}
