/*
 * Supplies two fixed button-content lambdas for the login keyboard dialog. Each one fills its
 * container and centers a single UltraText label at font size 12.
 */
package br.com.torrevia.iptv.feature.auth

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import br.com.torrevia.iptv.ui.components.UltraText

/**
 * As a top-level val, this lambda is created once and reused by every caller. Its BoxScope
 * receiver means callers run it from inside a Box content block.
 */
val loginKeyboardDialogCancel: @Composable BoxScope.(
	isFocused: Boolean
) -> Unit = {
	Box(
		modifier = Modifier.fillMaxSize(),
		contentAlignment = Alignment.Center
	) {
		UltraText(
			text = "CANCELAR",
			fontSize = 12,
			isFocused = true
		)
	}
}

val loginKeyboardDialogConfirm: @Composable BoxScope.(
	isFocused: Boolean
) -> Unit = {
	Box(
		modifier = Modifier.fillMaxSize(),
		contentAlignment = Alignment.Center
	) {
		UltraText(
			text = "CONCLUIR",
			fontSize = 12,
			isFocused = true
		)
	}
}
