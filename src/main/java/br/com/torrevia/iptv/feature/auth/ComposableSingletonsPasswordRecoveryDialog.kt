/*
 * Supplies a single lambda for the password recovery dialog's button content. It centers one
 * UltraText label at font size 11 inside a Box that fills the caller's container.
 */
package br.com.torrevia.iptv.feature.auth

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import br.com.torrevia.iptv.ui.components.UltraText

val passwordRecoveryBackToLogin: @Composable BoxScope.(
	isFocused: Boolean
) -> Unit = {
	Box(
		modifier = Modifier.fillMaxSize(),
		contentAlignment = Alignment.Center
	) {
		UltraText(
			text = "VOLTAR AO LOGIN",
			fontSize = 11,
			isFocused = true
		)
	}
}
