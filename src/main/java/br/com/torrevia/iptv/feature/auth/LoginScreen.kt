/*
 * Renders the sign-in form, either full screen over a background image or, in modal mode, as a
 * transparent overlay with a back control, and sends the typed credentials to
 * SessionRepository.login. Local Compose state holds the field values, the loading flags, the
 * error text and which overlay or dialog is open, and every callback reads and writes that same
 * state. Tapping a field opens a fullscreen keyboard overlay instead of the system keyboard, and
 * focus returns to the last edited field when the overlay closes. A successful login or trial
 * calls onBackToTrial, a credential failure opens the password recovery dialog, and a
 * DeviceLimitException opens DeviceConflictDialog, which sends the exception's challenge and the
 * chosen device id to resolveDeviceConflict. D-pad moves are wired explicitly between
 * FocusRequesters, with a zero-size hidden button acting as a relay below the trial button.
 */
package br.com.torrevia.iptv.feature.auth

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.ButtonDefaults
import br.com.torrevia.iptv.core.network.LinkedDeviceDto
import br.com.torrevia.iptv.core.provisioning.DeviceLimitException
import br.com.torrevia.iptv.core.provisioning.SessionRepository
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors
import kotlinx.coroutines.launch

/**
 * initialMessage seeds the error text. modalMode drops the background and logo, shows a back
 * control, stops the trial polling and enables the screen-level BackHandler. onBackToTrial runs
 * after a successful login or trial, on back in modal mode and from the back control.
 */
@Composable
fun LoginScreen(
    sessionRepository: SessionRepository,
    initialMessage: String = "",
    modalMode: Boolean = false,
    onBackToTrial: () -> Unit = {}
) {
    // Both field values are plain strings; every edit path (field or fullscreen keyboard) also
    // clears error.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    // Read as state, so the trial label recomposes when the repository updates it; a null or blank
    // value shows the label without a duration.
    val trialDurationLabel by sessionRepository.trialDurationLabel.collectAsState()
    // Starts false, so the trial button and its relay stay hidden until the first eligibility
    // check returns true.
    var trialEligible by remember { mutableStateOf(false) }
    var trialLoading by remember { mutableStateOf(false) }
    // Null means the fullscreen keyboard is closed; otherwise it names the field being edited.
    // Every branch compares only against "password", so any other value edits username.
    var fullscreenKeyboardTarget by remember { mutableStateOf<String?>(null) }
    // Snapshot of the field taken when the keyboard opens, written back if the user backs out or
    // dismisses.
    var fullscreenKeyboardOriginalValue by remember { mutableStateOf("") }
    // Unlike fullscreenKeyboardTarget, this keeps its value after the overlay closes, so focus can
    // return to the field that was just edited.
    var lastFullscreenKeyboardTarget by remember { mutableStateOf("username") }
    var passwordRecoveryOpen by remember { mutableStateOf(false) }
    // Keyed on initialMessage, so a new message from the caller replaces whatever error is
    // currently shown.
    var error by remember(initialMessage) { mutableStateOf(initialMessage) }
    // Non-null while the device conflict dialog is open; the exception carries the challenge and
    // the device list the dialog needs.
    var deviceConflict: DeviceLimitException? by remember { mutableStateOf(null) }
    // Blank means no device replacement is in flight; otherwise it holds the id being replaced and
    // serves as both guard and highlight.
    var switchingDeviceId by remember { mutableStateOf("") }
    // Masks uiMode down to its type bits, so TV detection ignores night-mode and other flags.
    val isTv = (LocalConfiguration.current.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    // May be null, so it is only used through a safe call.
    val systemKeyboard = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    val usernameFocusRequester = remember { FocusRequester() }
    val passwordFocusRequester = remember { FocusRequester() }
    val loginFocusRequester = remember { FocusRequester() }
    val recoveryFocusRequester = remember { FocusRequester() }
    val trialFocusRequester = remember { FocusRequester() }
    val backFocusRequester = remember { FocusRequester() }

    // Polls eligibility every 30 s for as long as the screen is shown outside modal mode. A change
    // of sessionRepository or modalMode cancels the loop and restarts the effect; in modal mode no
    // check runs and trialEligible keeps whatever value it last had.
    LaunchedEffect(sessionRepository, modalMode) {
        if (!modalMode) {
            while (true) {
                trialEligible = sessionRepository.trialEligible()
                kotlinx.coroutines.delay(30_000)
            }
        }
    }

    // Enabled only in modal mode with no keyboard overlay or dialog open, so those get the back
    // press first; while a login is in flight, back does nothing.
    BackHandler(enabled = modalMode && fullscreenKeyboardTarget == null && !passwordRecoveryOpen && deviceConflict == null) {
        if (!loading) onBackToTrial()
    }

    // Runs once on entry. requestFocus throws when the requester is not yet attached to a node, so
    // runCatching keeps a failed first focus from crashing the screen.
    LaunchedEffect(Unit) {
        systemKeyboard?.hide()
        runCatching {
            usernameFocusRequester.requestFocus()
        }
    }

    // Also runs on first composition, when the target is null and the last target is "username".
    // Waiting one frame lets the overlay leave the composition before focus moves back into the
    // form.
    LaunchedEffect(fullscreenKeyboardTarget) {
        if (fullscreenKeyboardTarget == null) {
            withFrameNanos {}
            runCatching {
                if (lastFullscreenKeyboardTarget == "password") {
                    passwordFocusRequester.requestFocus()
                } else {
                    usernameFocusRequester.requestFocus()
                }
            }
        }
    }

    // Black background in normal mode; transparent in modal mode so the content underneath stays
    // visible.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (modalMode) Color.Transparent else Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // Crop scales the image to cover the whole screen, trimming any overflow instead of
        // letterboxing.
        if (!modalMode) androidx.compose.foundation.Image(
            painter = androidx.compose.ui.res.painterResource(id = br.com.torrevia.iptv.R.drawable.login_background_v1104943),
            contentDescription = "Lumora Vision",
            modifier = Modifier
                .fillMaxSize(),
            contentScale = androidx.compose.ui.layout.ContentScale.Crop
        )
        // Provides maxWidth and maxHeight for the sizing below. On a TV no inset padding is
        // applied; elsewhere safeDrawing keeps the form clear of system bars and cutouts.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(if (isTv) WindowInsets(0, 0, 0, 0) else WindowInsets.safeDrawing)
        ) {
            // Attached to the zero-size relay button that exists only while trialEligible is true.
            val leftRequester = remember { FocusRequester() }
            // The form's top is derived from the available height: 184 dp for maxHeight 800 dp.
            // ENTRAR, the trial button, the recovery link and the footer follow in its column.
            val contentWidth = if (maxWidth < 560.dp) maxWidth else 560.dp
            // Added to rightX; at 0 dp the form starts exactly where the contentWidth pane ends.
            val horizontalGap = 0.dp
            // The form stands right of the artwork pane on a TV; a phone has no room for that pane.
            val rightX = if (isTv) contentWidth + horizontalGap else 0.dp
            // Beyond the existing example, a 500 dp tall window gives 44 dp and a 400 dp one gives
            // 8 dp.
            val formTop = when {
                maxHeight >= 700.dp -> 184.dp
                maxHeight >= 420.dp -> 44.dp
                else -> 8.dp
            }
            // Applied whether or not the trial button is shown, so the recovery link always keeps
            // this gap above it.
            val recoverySpacing = 30.dp

            // Padding comes before widthIn, so the 560 dp cap applies to the space left after the
            // start and end padding.
            Column(
                modifier = Modifier
                    .padding(start = rightX, end = 24.dp, top = formTop)
                    .widthIn(max = contentWidth)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.Start
            ) {
                // Modal mode replaces the logo and wordmark with a single-row back control.
                if (modalMode) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(28.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The "‹" control is the target of Up from the username field and from the
                        // trial button in modal mode; clicking it calls onBackToTrial directly.
                        AuthDisabledInputCard(
                            text = "‹",
                            focusRequester = backFocusRequester,
                            onClick = onBackToTrial,
                            modifier = Modifier.width(58.dp),
                            textStyle = TextStyle(
                                color = Color.White,
                                fontSize = 40.sp,
                                fontWeight = FontWeight.Medium
                            ),
                            paddingHorizontal = 18.dp
                        )
                    }
                    Spacer(modifier = Modifier.height(24.dp))
                } else {
                    // Logo and two-line wordmark appear only in normal mode.
                    Image(
                        painter = painterResource(id = br.com.torrevia.iptv.R.drawable.login_torrevia_exact),
                        contentDescription = "Lumora Vision",
                        modifier = Modifier
                            .width(190.dp)
                            .height(124.dp)
                    )
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("Lumora ", color = AuthWhite, fontSize = 25.sp, fontWeight = FontWeight.Thin)
                        Text("Vision", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Normal)
                    }
                    Spacer(modifier = Modifier.height(24.dp))
                }
                // Clicking snapshots the value and opens the fullscreen keyboard on this field. In
                // normal mode, Up wraps to the trial button when it is shown and to ENTRAR
                // otherwise.
                AuthFocusField(
                    value = username,
                    onValueChange = { username = it; error = "" },
                    placeholder = "Usuário",
                    focusRequester = usernameFocusRequester,
                    nextFocusRequester = passwordFocusRequester,
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Next,
                    onNext = { fullscreenKeyboardTarget = null },
                    onDown = { passwordFocusRequester.requestFocus() },
                    onUp = {
                        if (modalMode) {
                            backFocusRequester.requestFocus()
                        } else {
                            if (trialEligible) trialFocusRequester.requestFocus() else loginFocusRequester.requestFocus()
                        }
                    },
                    onClick = {
                        fullscreenKeyboardOriginalValue = username
                        lastFullscreenKeyboardTarget = "username"
                        fullscreenKeyboardTarget = "username"
                    }
                )
                Spacer(modifier = Modifier.height(8.dp))
                // CenterEnd places the field's trailing parts against the right edge of the
                // full-width row.
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                    // The password field also renders the shared error text 48 dp below itself,
                    // and its IME Done action runs the same login as ENTRAR.
                    AuthFocusField(
                        modifier = Modifier.fillMaxWidth(),
                        value = password,
                        onValueChange = { password = it; error = "" },
                        placeholder = "Senha",
                        focusRequester = passwordFocusRequester,
                        nextFocusRequester = loginFocusRequester,
                        keyboardType = KeyboardType.Password,
                        isPassword = true,
                        isPasswordVisible = false,
                        onPasswordVisibleChange = {},
                        imeAction = ImeAction.Done,
                        onNext = {
                            scope.launch {
                                // Ignored while a login is running or if either field is empty or
                                // whitespace only, so repeated Done presses cannot start parallel
                                // logins.
                                if (loading || username.isBlank() || password.isBlank()) return@launch
                                loading = true
                                error = ""
                                // loading is cleared on both paths before any other change.
                                // DeviceLimitException is tested first, so it opens the conflict
                                // dialog even if it also matches IllegalStateException.
                                sessionRepository.login(username, password).fold(
                                    onSuccess = {
                                        loading = false
                                        onBackToTrial()
                                    },
                                    onFailure = { throwable ->
                                        loading = false
                                        when (throwable) {
                                            is DeviceLimitException -> deviceConflict = throwable
                                            is IllegalStateException -> {
                                                error = "Usuário ou senha inválidos"
                                                // A credential failure empties the password and
                                                // opens the recovery dialog at once; any other
                                                // failure only shows the generic message.
                                                password = ""
                                                passwordRecoveryOpen = true
                                            }
                                            else -> error = "Não foi possível entrar. Tente novamente."
                                        }
                                    }
                                )
                            }
                        },
                        onDown = { loginFocusRequester.requestFocus() },
                        onUp = { usernameFocusRequester.requestFocus() },
                        onClick = {
                            fullscreenKeyboardOriginalValue = password
                            lastFullscreenKeyboardTarget = "password"
                            fullscreenKeyboardTarget = "password"
                        },
                        trailingText = "👁",
                        errorMessage = error,
                        errorLeft = 0.dp,
                        errorTop = 48.dp,
                        trailingTextModifier = Modifier.padding(end = 4.dp),
                        focusedCornerRadius = 29.dp,
                        highlightName = "password"
                    )
                }
                Spacer(modifier = Modifier.height(24.dp))
                // The button is disabled while loading and shows the in-progress label, so it is
                // visibly unavailable during a request.
                AuthDisabledButton(
                    text = if (loading) "ENTRANDO..." else "ENTRAR",
                    focusRequester = loginFocusRequester,
                    enabled = !loading,
                    onBack = { passwordFocusRequester.requestFocus() },
                    onForward = { recoveryFocusRequester.requestFocus() },
                    onUp = { passwordFocusRequester.requestFocus() },
                    onDown = {
                        when {
                            // In modal mode Down goes to the relay; otherwise it goes to the trial
                            // button when shown, and to the recovery link when not.
                            modalMode -> leftRequester.requestFocus()
                            trialEligible -> if (modalMode) leftRequester.requestFocus() else trialFocusRequester.requestFocus()
                            else -> recoveryFocusRequester.requestFocus()
                        }
                    },
                    onClick = {
                        scope.launch {
                            // Same sequence as the password field's Done action; the two copies
                            // must be changed together to keep their behaviour identical.
                            if (loading || username.isBlank() || password.isBlank()) return@launch
                            loading = true
                            error = ""
                            sessionRepository.login(username, password).fold(
                                onSuccess = {
                                    loading = false
                                    onBackToTrial()
                                },
                                onFailure = { throwable ->
                                    loading = false
                                    when (throwable) {
                                        is DeviceLimitException -> deviceConflict = throwable
                                        is IllegalStateException -> {
                                            error = "Usuário ou senha inválidos"
                                            password = ""
                                            passwordRecoveryOpen = true
                                        }
                                        else -> error = "Não foi possível entrar. Tente novamente."
                                    }
                                }
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(60.dp),
                    shape = RoundedCornerShape(30.dp),
                    colors = ButtonDefaults.colors(containerColor = AuthRed, contentColor = AuthWhite, focusedContainerColor = AuthRed, focusedContentColor = AuthWhite, disabledContainerColor = AuthRed.copy(alpha = 0.45f), disabledContentColor = AuthWhite)
                ) {
                    // The content lambda repeats the loading-dependent label, so it changes
                    // together with the text argument.
                    Text(if (loading) "ENTRANDO..." else "ENTRAR", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
                // Starts right under ENTRAR; the trial button and recovery link stack down from
                // there.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The trial button and its focus relay exist only while the last eligibility
                    // check returned true.
                    if (trialEligible) {
                        // With ENTRAR's 60 dp, the trial button stands 84 dp below ENTRAR's top.
                        Spacer(modifier = Modifier.height(24.dp))
                        // In modal mode the trial button is drawn at 34% opacity and Up goes to
                        // the back control instead of ENTRAR.
                        AuthDisabledButton(
                            text = "",
                            focusRequester = trialFocusRequester,
                            enabled = true,
                            onBack = { loginFocusRequester.requestFocus() },
                            onForward = {},
                            onUp = {
                                if (modalMode) {
                                    backFocusRequester.requestFocus()
                                } else {
                                    loginFocusRequester.requestFocus()
                                }
                            },
                            onDown = { leftRequester.requestFocus() },
                            onClick = {
                                scope.launch {
                                    // Guarded by its own trialLoading flag, separate from the
                                    // login's loading flag.
                                    if (trialLoading) return@launch
                                    trialLoading = true
                                    error = ""
                                    // On failure the exception is discarded and a fixed message is
                                    // shown instead.
                                    sessionRepository.startTrial()
                                        .onSuccess {
                                            trialLoading = false
                                            onBackToTrial()
                                        }
                                        .onFailure {
                                            trialLoading = false
                                            error = "Não foi possível iniciar o teste."
                                        }
                                }
                            },
                            modifier = Modifier.fillMaxWidth().height(60.dp).alpha(if (modalMode) 0.34f else 1f),
                            shape = RoundedCornerShape(30.dp),
                            colors = ButtonDefaults.colors(containerColor = AuthPanel, contentColor = AuthWhite, focusedContainerColor = AuthPanel, focusedContentColor = AuthWhite, disabledContainerColor = AuthPanel, disabledContentColor = AuthWhite)
                        ) {
                            Text(
                                text = when {
                                    // The in-progress label wins; otherwise a duration such as
                                    // "24h" gives "TESTAR AGORA (24h)".
                                    trialLoading -> "INICIANDO..."
                                    !trialDurationLabel.isNullOrBlank() -> "TESTAR AGORA (${trialDurationLabel})"
                                    else -> "TESTAR AGORA"
                                },
                                color = AuthWhite,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        // Required size 0 and alpha 0 make this button take no layout space and
                        // stay invisible while still holding focus. Down from the trial button
                        // lands here; Down or a click moves on to the recovery link, and Up or
                        // back returns to the trial button.
                        AuthDisabledButton(
                            text = "",
                            focusRequester = leftRequester,
                            enabled = true,
                            onBack = { trialFocusRequester.requestFocus() },
                            onForward = {},
                            onUp = { trialFocusRequester.requestFocus() },
                            onDown = { recoveryFocusRequester.requestFocus() },
                            onClick = { recoveryFocusRequester.requestFocus() },
                            modifier = Modifier
                                .requiredWidth(0.dp)
                                .requiredHeight(0.dp)
                                .alpha(0f)
                        ) {}
                    }

                    // Gap between ENTRAR, or the trial block when shown, and the recovery link.
                    Spacer(modifier = Modifier.height(recoverySpacing))
                    // Down targets the link itself, so focus cannot move past the bottom of the
                    // form. Up goes to the relay in modal mode or when the trial is shown, and to
                    // ENTRAR otherwise.
                    AuthDisabledButton(
                        text = "Esqueci a senha",
                        focusRequester = recoveryFocusRequester,
                        enabled = true,
                        onBack = { loginFocusRequester.requestFocus() },
                        onForward = { loginFocusRequester.requestFocus() },
                        onUp = {
                            when {
                                // In modal mode this requests the relay, which is attached only
                                // while trialEligible is true.
                                modalMode -> leftRequester.requestFocus()
                                trialEligible -> leftRequester.requestFocus()
                                else -> loginFocusRequester.requestFocus()
                            }
                        },
                        onDown = { recoveryFocusRequester.requestFocus() },
                        onClick = { passwordRecoveryOpen = true },
                        modifier = Modifier.fillMaxWidth().height(44.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.colors(containerColor = Color.Transparent, contentColor = AuthGrayText, focusedContainerColor = Color.Transparent, focusedContentColor = AuthTabValue, disabledContainerColor = Color.Transparent, disabledContentColor = AuthGrayText)
                    ) {
                        // The row draws its own icon and label; the colours given here override
                        // the button's content colours.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("🔒", color = AuthTabValue, fontSize = 15.sp)
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("Esqueci a senha", color = AuthGrayText, fontSize = 12.sp)
                        }
                    }
                }
                // Fixed 320 dp wide footer, indented 16 dp to line up with the link column above
                // it.
                Text("Suporte: suporte@lumora.example", color = AuthGrayText, fontSize = 10.sp, modifier = Modifier.padding(horizontal = 16.dp).width(320.dp))
            }
            // Sits at the top of the constrained area, shifted by rightX to line up with the
            // form's left edge; it has no height while error is blank.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(x = rightX)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // Shows the same error text the password field receives, so a message can appear
                // in both places at once.
                if (error.isNotBlank()) {
                    Row(
                        modifier = Modifier.height(30.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("⚠", color = AuthGold, fontSize = 11.sp)
                        Spacer(modifier = Modifier.width(7.dp))
                        Text(error, color = AuthGold, fontSize = 11.5.sp)
                    }
                }
            }
        }
        // The fullscreen keyboard edits the field named by fullscreenKeyboardTarget. Done keeps the
        // typed value; back and the dismiss key restore the value the field had when it opened.
        fullscreenKeyboardTarget?.let { target ->
            val restoreAndClose = {
                if (target == "password") password = fullscreenKeyboardOriginalValue else username = fullscreenKeyboardOriginalValue
                fullscreenKeyboardTarget = null
            }
            // The screen-level handler is disabled while a target is set, so back always restores
            // the snapshot and closes the overlay.
            BackHandler(onBack = restoreAndClose)
            // A dark scrim over the whole screen keeps the form visible underneath while the
            // overlay is open.
            Box(Modifier.fillMaxSize().background(Color(0xB8000000)), contentAlignment = Alignment.Center) {
                // Each edit goes straight into the field's state and clears error; onDone only
                // closes the overlay and keeps the typed value.
                LoginKeyboardPanel(
                    value = if (target == "password") password else username,
                    password = target == "password",
                    onValueChange = { if (target == "password") password = it else username = it; error = "" },
                    onDone = { fullscreenKeyboardTarget = null },
                    onDismiss = restoreAndClose,
                    modifier = Modifier.fillMaxWidth(0.5f)
                )
            }
        }
    }

    // Opened by the link or by a failed login. Closing it sends focus to the recovery link rather
    // than back to the password field.
    if (passwordRecoveryOpen) {
        PasswordRecoveryDialog(
            sessionRepository = sessionRepository,
            onDismiss = {
                passwordRecoveryOpen = false
                recoveryFocusRequester.requestFocus()
            }
        )
    }

    // The conflict captured here is used for both the challenge and the device list until
    // clearSwitching sets deviceConflict back to null.
    deviceConflict?.let { conflict ->
        fun clearSwitching() {
            // Clearing both values closes the dialog and releases the in-flight guard at the same
            // time.
            switchingDeviceId = ""
            deviceConflict = null
        }
        val switchDevice: (String) -> Unit = { deviceId ->
            scope.launch {
                // Allows only one replacement at a time; the dialog's per-device click carries the
                // same check.
                if (switchingDeviceId.isNotBlank()) return@launch
                switchingDeviceId = deviceId
                error = ""
                // On success the dialog simply closes and onBackToTrial is not called here. On
                // failure the dialog also closes, and the exception's message, or a fallback,
                // appears in the login screen's error banner.
                sessionRepository.resolveDeviceConflict(conflict.challenge, deviceId).fold(
                    onSuccess = {
                        clearSwitching()
                    },
                    onFailure = { throwable ->
                        clearSwitching()
                        error = throwable.message ?: "Não foi possível trocar o aparelho."
                    }
                )
            }
        }

        // Dismissing the dialog, by back, outside tap or VOLTAR, drops the conflict without
        // resolving it.
        DeviceConflictDialog(
            conflict = conflict,
            switchingDeviceId = switchingDeviceId,
            onDismiss = { clearSwitching() },
            onReplace = switchDevice
        )
    }
}

// Device-limit dialog: lists the linked devices so the user can pick one to replace.
@Composable
private fun DeviceConflictDialog(
    conflict: DeviceLimitException,
    switchingDeviceId: String,
    onDismiss: () -> Unit,
    onReplace: (String) -> Unit
) {
    // usePlatformDefaultWidth = false lets the dialog's content fill the whole window so its own
    // scrim can cover the screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // Fullscreen dark scrim that centres the panel.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xB8000000)),
            contentAlignment = Alignment.Center
        ) {
            // Clipping before background rounds the panel's corners. Scroll comes before padding,
            // so the padding scrolls with the content when the device list exceeds the 620 dp cap.
            Column(
                modifier = Modifier
                    .width(560.dp)
                    .heightIn(max = 620.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(Color(0xFF101218))
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp)
            ) {
                UltraText(
                    text = "LIMITE DE DISPOSITIVOS",
                    fontSize = 20,
                    bold = true
                )
                Spacer(Modifier.height(6.dp))
                // Falls back to a fixed sentence when the exception has no message.
                UltraText(
                    text = conflict.message ?: "O limite de dispositivos foi atingido.",
                    color = UltraColors.muted,
                    fontSize = 11
                )
                // The incoming-device line, with the limit appended, appears only when the
                // exception carries a non-blank label.
                if (conflict.incomingDeviceLabel.isNotBlank()) {
                    Spacer(Modifier.height(5.dp))
                    UltraText(
                        text = "Novo aparelho: ${conflict.incomingDeviceLabel} • limite ${conflict.maxDevices}",
                        color = Color(0xFFFF7587),
                        fontSize = 9
                    )
                }
                Spacer(Modifier.height(16.dp))
                UltraText(
                    text = "Escolha abaixo qual aparelho antigo será desvinculado. Ele será desconectado automaticamente.",
                    color = Color.White,
                    fontSize = 10
                )
                Spacer(Modifier.height(12.dp))

                // One focusable entry per linked device, in list order; the entry being replaced
                // gets a reddish background.
                conflict.devices.forEach { device ->
                    TvFocusableBox(
                        // Selection is ignored while a replacement is already in progress.
                        onClick = { if (switchingDeviceId.isBlank()) onReplace(device.deviceId) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 72.dp)
                            .padding(vertical = 4.dp),
                        backgroundColor = if (switchingDeviceId == device.deviceId) {
                            // Highlight for the device whose replacement is in flight.
                            Color(0xFF3A1118)
                        } else {
                            Color(0xFF1A1D24)
                        },
                        focusedBorderColor = UltraColors.red,
                        cornerRadius = 12.dp
                    ) { focused ->
                        ConflictDeviceRow(device, switchingDeviceId)
                    }
                }

                Spacer(Modifier.height(14.dp))
                // Runs the same onDismiss as back or an outside tap.
                TvFocusableBox(
                    onClick = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(42.dp),
                    backgroundColor = Color(0xFF242832),
                    focusedBorderColor = Color.White,
                    cornerRadius = 10.dp
                ) {
                    DismissLabel()
                }
            }
        }
    }
}

/**
 * Declared on BoxScope, so it can only be called where a box scope is the receiver, as in the
 * dismiss box's content.
 */
@Composable
private fun androidx.compose.foundation.layout.BoxScope.DismissLabel() {
    UltraText(
        text = "VOLTAR",
        color = Color.White,
        fontSize = 11,
        bold = true
    )
}

// Content of a linked device entry in the device conflict dialog: the
// device's details and the label of the action that unlinks it.
@Composable
private fun ConflictDeviceRow(
    device: LinkedDeviceDto,
    switchingDeviceId: String?
) {
    // The weighted column takes the space left over, so the action label on the right keeps its
    // natural width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            UltraText(
                text = device.name.ifBlank { "Android TV / TV Box" },
                fontSize = 11,
                bold = true
            )
            // Joins up to three optional parts, skipping any that are blank.
            val details = buildString {
                if (device.androidVersion.isNotBlank()) append("Android ${device.androidVersion}")
                if (device.appVersion.isNotBlank()) {
                    // The separator is added only after an earlier part, so a blank Android
                    // version never leaves a leading " • ". With all three parts present the
                    // result is "Android X • TorreVia Y • Último acesso Z".
                    if (isNotEmpty()) append(" • ")
                    append("TorreVia ${device.appVersion}")
                }
                if (device.lastSeenDisplay.isNotBlank()) {
                    if (isNotEmpty()) append(" • ")
                    append("Último acesso ${device.lastSeenDisplay}")
                }
            }
            // Shown at most two lines; if all three parts are blank a generic caption is used.
            UltraText(
                text = details.ifBlank { "Dispositivo vinculado" },
                fontSize = 8,
                color = UltraColors.muted,
                maxLines = 2
            )
            // The short id line appears only when the device has one.
            if (device.shortId.isNotBlank()) {
                UltraText(
                    text = "ID …${device.shortId}",
                    fontSize = 7,
                    color = UltraColors.muted
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // Only the entry being replaced shows the in-progress label; every other entry keeps the
        // unlink action text.
        UltraText(
            text = if (switchingDeviceId == device.deviceId) "TROCANDO..." else "DESVINCULAR E ENTRAR",
            fontSize = 8,
            color = Color(0xFFFF7587),
            bold = true
        )
    }
}
