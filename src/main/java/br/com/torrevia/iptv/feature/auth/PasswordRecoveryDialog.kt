/*
 * Shows a full-screen dialog where the user enters an e-mail, requests a password-reset link
 * through SessionRepository, and then sees the confirmation text it returns. The e-mail is typed
 * with an in-app keyboard panel beside the card, not the system keyboard. While the panel is open,
 * the card's focus region is disabled, and backing out restores the value the field had before the
 * panel opened. The card is shrunk to fit the screen by supplying a scaled LocalDensity to
 * everything inside it. An isLoading flag blocks edits, sends and every dismissal path while a
 * request is in flight.
 */
package br.com.torrevia.iptv.feature.auth

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import br.com.torrevia.iptv.core.provisioning.SessionRepository
import br.com.torrevia.iptv.ui.components.TvFocusRegion
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.launch

/**
 * Expects requestPasswordRecovery to return a Result whose success value is the confirmation text.
 * onDismiss is only invoked when no request is running.
 */
@Composable
fun PasswordRecoveryDialog(
    sessionRepository: SessionRepository,
    onDismiss: () -> Unit
) {
    var email by remember { mutableStateOf("") }
    // Snapshot of email taken when the keyboard panel opens; cancelKeyboard writes it back so an
    // abandoned edit leaves no trace.
    var keyboardOriginalValue by remember { mutableStateOf("") }
    // Switches between card focus and keyboard panel focus, and is a key of the LaunchedEffect
    // below, so each change re-runs the focus logic.
    var keyboardOpen by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(false) }
    // An empty string means no error is shown; the UI tests isNotEmpty rather than null.
    var errorMessage by remember { mutableStateOf("") }
    // Empty means the form stage; once set by a successful send, the card switches to the
    // confirmation view, and this code never clears it again.
    var confirmationMessage by remember { mutableStateOf("") }
    val emailRequester = remember { FocusRequester() }
    val sendRequester = remember { FocusRequester() }
    val cancelRequester = remember { FocusRequester() }
    val coroutineScope = rememberCoroutineScope()
    val androidKeyboard = LocalSoftwareKeyboardController.current
    // Remembered only on onDismiss, but it reads the isLoading state when called, so it still sees
    // the current value. Back presses and outside taps are ignored while a request runs.
    val safeDismiss = remember(onDismiss) {
        {
            if (!isLoading) {
                onDismiss()
            }
        }
    }

    // Turning off the platform default width lets the content fill the window, so the dim backdrop
    // and the right-aligned keyboard panel can span the whole screen.
    Dialog(onDismissRequest = safeDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Once the on-screen keyboard closes, wait a frame and move focus back into the card.
        LaunchedEffect(keyboardOpen, confirmationMessage) {
            // Runs on every key change; hiding the system keyboard keeps input confined to the
            // in-app panel.
            androidKeyboard?.hide()
            if (!keyboardOpen) {
                // Waits one frame so the card's focus targets are attached again after the panel
                // leaves and TvFocusRegion is re-enabled; runCatching absorbs the failure if a
                // requester is still unattached.
                withFrameNanos {}
                runCatching {
                    // After confirmation the e-mail field is no longer composed, so focus goes to
                    // the cancel button instead.
                    if (confirmationMessage.isEmpty()) {
                        emailRequester.requestFocus()
                    } else {
                        cancelRequester.requestFocus()
                    }
                }
            }
        }

        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xB8000000))
                .windowInsetsPadding(WindowInsets.safeDrawing)
        ) {
            val baseWidth = 300.dp
            // Leaves a 24dp margin; the 1dp floor keeps the later divisions and widths positive on
            // tiny windows.
            val maxAllowedWidth = (maxWidth - 24.dp).coerceAtLeast(1.dp)
            // The card takes at most 26% of the usable width. For example, on a 960dp-wide window:
            // (960 − 24) × 0.26 = 243.36dp, which is below 300, so the card is 243.36dp wide.
            val cardWidth = minOf(baseWidth, maxAllowedWidth * 0.26f)
            val maxAllowedHeight = (maxHeight - 24.dp).coerceAtLeast(1.dp)
            val density = LocalDensity.current
            // Rough card height in dp at scale 1, with 70 extra when an error line is shown.
            val estimatedHeight = 320f + if (errorMessage.isNotEmpty()) 70f else 0f
            // Scales the whole card down so it fits both the available width and height.
            val fitScale = minOf(
                1f,
                cardWidth / baseWidth,
                maxAllowedHeight.value / (estimatedHeight * max(1f, density.fontScale))
            ).coerceAtLeast(0.01f)

            // Scaling the density by fitScale shrinks every dp and sp inside, so the 300dp
            // baseWidth renders at cardWidth. Continuing the example: 243.36 / 300 ≈ 0.811. With a
            // 540dp height, 516 / 320 ≈ 1.61, so fitScale is 0.811. fontScale is kept, so the
            // user's text size setting still applies and is also factored into the height
            // estimate.
            CompositionLocalProvider(
                LocalDensity provides Density(
                    density = density.density * fitScale,
                    fontScale = density.fontScale
                )
            ) {
                // Disabled while the panel is open so D-pad navigation stays inside the keyboard
                // and cannot jump back into the card.
                TvFocusRegion(enabled = !keyboardOpen) {
                    Column(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .width(baseWidth)
                            .heightIn(max = maxAllowedHeight / fitScale)
                            .background(Color(0xF0111923), RoundedCornerShape(18.dp))
                            .border(1.dp, Color(0xFF414550), RoundedCornerShape(18.dp))
                            .padding(16.dp)
                    ) {
                        UltraText(
                            text = if (confirmationMessage.isEmpty()) {
                                "Redefinir senha"
                            } else {
                                "Confira seu e-mail"
                            },
                            fontSize = 18,
                            isBold = true
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        if (confirmationMessage.isEmpty()) {
                            UltraText(
                                text = "Informe seu e-mail para receber o link de redefinição de senha.",
                                fontSize = 12,
                                maxLines = 3
                            )
                            Spacer(modifier = Modifier.height(10.dp))
                            UltraText("E-mail cadastrado", fontSize = 11)
                            Spacer(modifier = Modifier.height(4.dp))
                            // Records the current email as the restore point before opening the
                            // panel. The remember keys omit isLoading because the state is read
                            // when the lambda is called.
                            val onEmailFocus = remember(androidKeyboard) {
                                {
                                    if (!isLoading) {
                                        androidKeyboard?.hide()
                                        keyboardOriginalValue = email
                                        keyboardOpen = true
                                    }
                                }
                            }
                            // Lowercases with the default locale and clears any shown error on
                            // every edit.
                            val onEmailChange = remember {
                                { value: String ->
                                    if (!isLoading) {
                                        email = value.lowercase()
                                        errorMessage = ""
                                    }
                                }
                            }
                            AppKeyboardField(
                                value = email,
                                placeholder = "seuemail@dominio.com",
                                onOpenKeyboard = onEmailFocus,
                                onValueChange = onEmailChange,
                                modifier = Modifier.fillMaxWidth(),
                                requester = emailRequester,
                                focusDown = sendRequester
                            )
                            if (errorMessage.isNotEmpty()) {
                                Spacer(modifier = Modifier.height(8.dp))
                                UltraText(
                                    text = errorMessage,
                                    fontSize = 12,
                                    color = Color(0xFFFF697D),
                                    maxLines = 3
                                )
                            }
                            Spacer(modifier = Modifier.height(12.dp))
                            // Sets isLoading before launching so repeated clicks cannot send
                            // twice. On success, the returned text becomes confirmationMessage. An
                            // IllegalStateException shows its own message, which is an empty
                            // string when null and so displays nothing. Any other failure shows a
                            // generic connection message. isLoading is cleared after either
                            // outcome.
                            val onSend = remember(coroutineScope, sessionRepository) {
                                {
                                    if (!isLoading) {
                                        if (email.isBlank()) {
                                            errorMessage = "Informe seu e-mail."
                                        } else {
                                            isLoading = true
                                            errorMessage = ""
                                            coroutineScope.launch {
                                                // Trims and lowercases with Locale.ROOT only for the
                                                // request; the email state shown in the field is
                                                // left as typed.
                                                val normalizedEmail = email.trim().lowercase(Locale.ROOT)
                                                sessionRepository.requestPasswordRecovery(email = normalizedEmail)
                                                    .onSuccess { confirmationMessage = it }
                                                    .onFailure {
                                                        errorMessage = if (it is IllegalStateException) {
                                                            it.message ?: ""
                                                        } else {
                                                            "Não foi possível conectar. Verifique sua conexão e tente novamente."
                                                        }
                                                    }
                                                isLoading = false
                                            }
                                        }
                                    }
                                }
                            }
                            // Focus links: up returns to the e-mail field and left moves to
                            // cancel. The label switches to a sending text while isLoading is
                            // true.
                            TvFocusableBox(
                                onClick = onSend,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(40.dp),
                                cornerRadius = 10.dp,
                                focusedBackgroundColor = Color.White,
                                backgroundColor = AuthRed,
                                requester = sendRequester,
                                upRequester = emailRequester,
                                leftRequester = cancelRequester
                            ) {
                                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                    UltraText(
                                        if (isLoading) "ENVIANDO..." else "ENVIAR LINK",
                                        fontSize = 12,
                                        isBold = true
                                    )
                                }
                            }
                        } else {
                            // Shows the text returned by the repository, allowing up to six lines.
                            UltraText(confirmationMessage, fontSize = 12, maxLines = 6)
                            Spacer(modifier = Modifier.height(8.dp))
                            UltraText(
                                text = "Depois de redefinir a senha, volte ao app e entre na sua conta.",
                                fontSize = 12,
                                maxLines = 3
                            )
                        }
                        Spacer(modifier = Modifier.height(10.dp))
                        // Has the same isLoading guard as safeDismiss, but calls onDismiss
                        // directly.
                        TvFocusableBox(
                            onClick = {
                                if (!isLoading) {
                                    onDismiss()
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(36.dp),
                            cornerRadius = 10.dp,
                            focusedBackgroundColor = Color.White,
                            backgroundColor = Color(0xFF263244),
                            requester = cancelRequester,
                            upRequester = if (confirmationMessage.isEmpty()) sendRequester else null
                        ) {
                            UltraText("CANCELAR", fontSize = 12, color = AuthTabValue, isBold = true)
                        }
                    }
                }
            }

            // Drawn outside the scaled density provider, so the panel keeps real dp sizes. It is
            // placed in the same BoxWithConstraints as the card.
            if (keyboardOpen) {
                // Restores the snapshot and closes the panel; this serves both the back key and
                // the panel's own dismiss.
                val cancelKeyboard = remember {
                    {
                        email = keyboardOriginalValue
                        keyboardOpen = false
                    }
                }
                // Registered only while the panel is open, so back cancels the edit instead of
                // reaching the Dialog's dismiss request.
                BackHandler(onBack = cancelKeyboard)
                // Space to the right of the centred card, less a 24dp gap. Example: 480 − 121.68 −
                // 24 = 334.32dp, so the panel width is min(960 × 0.32, 334.32) = 307.2dp. On done,
                // email is trimmed and lowercased with Locale.ROOT before the panel closes.
                val availableKeyboardWidth = ((maxWidth / 2f) - (cardWidth / 2f) - 24.dp).coerceAtLeast(1.dp)
                // Done and cancel both set keyboardOpen to false, which re-runs the
                // LaunchedEffect above and returns focus to the card.
                LoginKeyboardPanel(
                    value = email,
                    password = false,
                    onValueChange = { value ->
                        email = value.lowercase(); errorMessage = ""
                    },
                    onDone = {
                        email = email.trim().lowercase(Locale.ROOT)
                        keyboardOpen = false
                    },
                    onDismiss = cancelKeyboard,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = 12.dp)
                        .width(minOf(maxWidth * 0.32f, availableKeyboardWidth))
                        .heightIn(max = maxAllowedHeight)
                )
            }
        }
    }
}
