/*
 * Holds one composable lambda that draws a bold "Atualizar" label centered in its area; it is
 * typed as a BoxScope extension taking a Boolean, so a caller runs it inside a Box.
 */
package br.com.torrevia.iptv.feature.search

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import br.com.torrevia.iptv.ui.components.UltraText

/**
 * Because the lambda lives in an object field, it is created once and shared rather than rebuilt
 * on each recomposition.
 */
internal object ComposableSingletons {
	// Content of the "Atualizar" focusable box; the focus flag is not used.
	internal val refreshButtonLabel: @Composable (BoxScope.(Boolean) -> Unit) = { _ ->
		Box(
			Modifier.fillMaxSize(),
			contentAlignment = Alignment.Center,
		) {
			// The inner Box fills whatever size the caller's box gives, so the text stays centered
			// at any size.
			UltraText(text = "Atualizar", fontSize = 14, bold = true)
		}
	}
}
