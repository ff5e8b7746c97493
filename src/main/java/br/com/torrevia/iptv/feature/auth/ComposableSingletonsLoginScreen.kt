/*
 * Provides three content lambdas for login screen buttons. Two of them center a single UltraText
 * label in a full-size Box. The third places an icon and a label side by side in a centered Row.
 * All three labels use font size 10.
 */
package br.com.torrevia.iptv.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.ui.components.UltraText

/**
 * The underscore discards the Boolean argument by name, while the other lambdas leave it as the
 * implicit it.
 */
val loginScreenCancel: @Composable BoxScope.(
	isFocused: Boolean
) -> Unit = { _ ->
	Box(
		modifier = Modifier.fillMaxSize(),
		contentAlignment = Alignment.Center
	) {
		UltraText(
			text = "CANCELAR",
			fontSize = 10,
			isFocused = true
		)
	}
}

val loginScreenForgotPassword: @Composable BoxScope.(
	isFocused: Boolean
) -> Unit = {
	Box(
		modifier = Modifier.fillMaxSize(),
		contentAlignment = Alignment.Center
	) {
		// The embedded newline splits the label into two lines, and maxLines = 2 matches that
		// break.
		UltraText(
			text = "ESQUECI MINHA\nSENHA",
			fontSize = 10,
			isFocused = true,
			maxLines = 2
		)
	}
}

val loginScreenBack: @Composable BoxScope.(
	isFocused: Boolean
) -> Unit = {
	Row(
		modifier = Modifier.fillMaxSize(),
		horizontalArrangement = Arrangement.Center,
		verticalAlignment = Alignment.CenterVertically
	) {
		// Arrangement.Center centers the 16 dp icon, the 6 dp gap and the label together as one
		// group, rather than centering each item on its own.
		TrialIcon(
			kind = "back",
			modifier = Modifier.size(16.dp),
			color = Color(0xFFD1D6DD)
		)
		Spacer(modifier = Modifier.width(6.dp))
		UltraText(
			text = "VOLTAR",
			fontSize = 10,
			isFocused = true
		)
	}
}
