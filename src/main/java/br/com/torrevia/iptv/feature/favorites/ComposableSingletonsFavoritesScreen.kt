/*
 * Holds one reusable composable that shows a muted message when no favorites are saved.
 */
package br.com.torrevia.iptv.feature.favorites

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.BoxScope

import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

internal object ComposableSingletonsFavoritesScreen {
    /**
     * The Boolean argument is ignored, so the message looks the same whatever value is passed.
     */
    val emptyFavoritesMessage: @Composable (BoxScope.(Boolean) -> Unit) = { _ ->
        UltraText("Nenhum favorito salvo.", fontSize = 13, color = UltraColors.muted)
    }
}
