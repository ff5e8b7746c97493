package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors
import coil.compose.AsyncImagePainter

/**
 * Reads and writes go through intValue, so composables reading these states recompose when the
 * value changes.
 */
private fun failedAttemptsOf(state: MutableIntState): Int {
	return state.intValue
}

private fun setFailedAttempts(state: MutableIntState, value: Int) {
	state.intValue = value
}

private fun retryCountOf(state: MutableIntState): Int {
	return state.intValue
}

private fun setRetryCount(state: MutableIntState, value: Int) {
	state.intValue = value
}

// Image error callback: records the failure as the current retry count plus one.
internal fun onImageLoadError(
	retryCount: MutableIntState,
	failedAttempts: MutableIntState,
	error: AsyncImagePainter.State.Error
) {
	// failedAttempts is derived from retryCount, not from its own previous value, so repeated
	// errors at the same retry count keep writing the same number: retryCount 2 gives
	// failedAttempts 3 each time.
	setFailedAttempts(failedAttempts, retryCountOf(retryCount) + 1)
}

@Composable
private fun PillLabel(text: String, background: Color) {
	Box(
		modifier = Modifier
			.clip(RoundedCornerShape(hd(3f)))
			.background(background)
			.padding(horizontal = hd(12f), vertical = hd(6f))
	) {
		UltraText(text, size = hi(12), bold = true)
	}
}

@Composable
private fun ActionButton(
	text: String,
	primary: Boolean,
	onClick: () -> Unit,
	requester: FocusRequester? = null,
	focusLeft: FocusRequester? = null,
	focusRight: FocusRequester? = null,
	focusUp: FocusRequester? = null,
	focusDown: FocusRequester? = null,
	onDpadDown: (() -> Boolean)? = null,
	modifier: Modifier = Modifier
) {
	TvFocusableBox(
		onClick = onClick,
		modifier = modifier.height(hd(34f)),
		focusedScale = 1.02f,
		cornerRadius = hd(5f),
		focusedContentColor = Color.White,
		focusedContainer = if (primary) Color.Transparent else Color(0x36FFFFFF),
		focusedBorder = if (primary) UltraColors.red else Color(0xB1142230),
		focusRequester = requester,
		focusLeft = focusLeft,
		focusRight = focusRight,
		focusUp = focusUp,
		focusDown = focusDown,
		onDpadDown = onDpadDown,
		glowOnFocus = false
	) {
		Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
			UltraText(
				text = text,
				size = hi(if (text == "Mais informações") 11 else 12),
				bold = true,
				maxLines = 1
			)
		}
	}
}
