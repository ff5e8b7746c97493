/*
 * Defines two centered-label lambdas for the login keyboard panel, built the same way as the
 * dialog's but with smaller fonts: 10 for one label and 11 for the other.
 */
package br.com.torrevia.iptv.feature.auth

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import br.com.torrevia.iptv.ui.components.UltraText

val loginKeyboardPanelBack: @Composable BoxScope.(
	isFocused: Boolean
) -> Unit = {
	Box(
		modifier = Modifier.fillMaxSize(),
		contentAlignment = Alignment.Center
	) {
		UltraText(
			text = "VOLTAR",
			fontSize = 10,
			isFocused = true
		)
	}
}

/**
 * This uses font size 11, while the dialog's lambda with the same label text uses 12, so a change
 * to one does not carry over to the other.
 */
val loginKeyboardPanelConfirm: @Composable BoxScope.(
	isFocused: Boolean
) -> Unit = {
	Box(
		modifier = Modifier.fillMaxSize(),
		contentAlignment = Alignment.Center
	) {
		UltraText(
			text = "CONCLUIR",
			fontSize = 11,
			isFocused = true
		)
	}
}
