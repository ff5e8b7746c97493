/*
 * Builds the centred login card and the handlers behind its buttons, text fields and on-screen
 * keyboard. The card reads current values from MutableState holders. Its callbacks forward to
 * private action functions that take plain values and setter lambdas rather than the state
 * objects. Login, trial and device switch each set a busy flag or id before launching a coroutine
 * on the given scope that calls runLogin, runTrialStart or runSwitchDevice. Keyboard handlers save
 * a field's value when the keyboard opens so that cancelling can put it back.
 */
package br.com.torrevia.iptv.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.provisioning.DeviceLimitException
import br.com.torrevia.iptv.core.provisioning.SessionRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Login card centred in the box. Its actions are ignored while a login or trial request runs.
@Composable
private fun BoxWithConstraintsScope.loginCardBox(
    modalMode: Boolean,
    modalBackFocusRequester: FocusRequester,
    onBackToTrial: () -> Unit,
    trialFocusRequester: FocusRequester,
    errorState: MutableState<String>,
    scope: CoroutineScope,
    sessionRepository: SessionRepository,
    focusRequester: FocusRequester,
    passwordFocusRequester: FocusRequester,
    loginFocusRequester: FocusRequester,
    recoveryFocusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    cardWidth: Dp,
    cardMaxHeight: Dp,
    formScale: Float,
    compact: Boolean,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    trialEligibleState: MutableState<Boolean>,
    trialDurationLabelState: State<String>,
    trialLoadingState: MutableState<Boolean>,
    deviceConflictState: MutableState<DeviceLimitException?>,
    recoveryOpenState: MutableState<Boolean>,
    keyboardOriginalState: MutableState<String>,
    lastKeyboardTargetState: MutableState<String>,
    keyboardTargetState: MutableState<String?>,
) {
                        // Reading each state's value here makes the card recompose when it
                        // changes. Each callback is wrapped in remember and captures the state
                        // holders, not their values, so a reused lambda still sees the latest
                        // values when it is invoked.
                        LoginCard(
                            username = usernameState.value,
                            password = passwordState.value,
                            loading = loadingState.value,
                            modalMode = modalMode,
                            modalBackFocusRequester = modalBackFocusRequester,
                            onBackToTrial = remember(onBackToTrial) {
                                { onBackToTrialAction(loadingState.value, onBackToTrial) }
                            },
                            trialEligible = trialEligibleState.value,
                            trialDurationLabel = trialDurationLabelState.value,
                            trialLoading = trialLoadingState.value,
                            trialFocusRequester = trialFocusRequester,
                            onStartTrial = remember(errorState, scope, sessionRepository) {
                                {
                                    // The loading flags are read at click time, so a second tap
                                    // after trialLoadingState turns true is ignored.
                                    startTrialAction(
                                        loading = loadingState.value,
                                        trialLoading = trialLoadingState.value,
                                        scope = scope,
                                        sessionRepository = sessionRepository,
                                        setTrialLoading = { trialLoadingState.value = it },
                                        setError = { errorState.value = it },
                                        setTrialEligible = { trialEligibleState.value = it },
                                    )
                                }
                            },
                            error = errorState.value,
                            onUsernameChange = remember(errorState) {
                                { value: String ->
                                    onUsernameChangeAction(
                                        username = value,
                                        setUsername = { usernameState.value = it },
                                        setError = { errorState.value = it },
                                    )
                                }
                            },
                            onPasswordChange = remember(errorState) {
                                { value: String ->
                                    onPasswordChangeAction(
                                        password = value,
                                        setPassword = { passwordState.value = it },
                                        setError = { errorState.value = it },
                                    )
                                }
                            },
                            onLogin = remember(errorState, scope, sessionRepository) {
                                {
                                    // Username and password are read when the button is pressed,
                                    // not when the lambda was remembered.
                                    loginAction(
                                        loading = loadingState.value,
                                        trialLoading = trialLoadingState.value,
                                        username = usernameState.value,
                                        password = passwordState.value,
                                        scope = scope,
                                        sessionRepository = sessionRepository,
                                        setLoading = { loadingState.value = it },
                                        setError = { errorState.value = it },
                                        setDeviceConflict = { deviceConflictState.value = it },
                                    )
                                }
                            },
                            userFocusRequester = focusRequester,
                            passwordFocusRequester = passwordFocusRequester,
                            loginFocusRequester = loginFocusRequester,
                            recoveryFocusRequester = recoveryFocusRequester,
                            onOpenRecovery = remember {
                                {
                                    // The remember call has no keys because the lambda only
                                    // touches state holders, which stay the same object across
                                    // recompositions.
                                    openRecoveryAction(
                                        loading = loadingState.value,
                                        trialLoading = trialLoadingState.value,
                                        setRecoveryOpen = { recoveryOpenState.value = it },
                                    )
                                }
                            },
                            onOpenKeyboard = remember(keyboardController) {
                                { field: String ->
                                    onFieldFocusChange(
                                        field = field,
                                        loading = loadingState.value,
                                        trialLoading = trialLoadingState.value,
                                        keyboardController = keyboardController,
                                        password = passwordState.value,
                                        username = usernameState.value,
                                        setKeyboardOriginal = { keyboardOriginalState.value = it },
                                        setLastKeyboardTarget = { lastKeyboardTargetState.value = it },
                                        setKeyboardTarget = { keyboardTargetState.value = it },
                                    )
                                }
                            },
                            modifier = Modifier
                                .align(Alignment.Center)
                                .width(cardWidth)
                                .heightIn(max = cardMaxHeight / formScale)
                                .clip(RoundedCornerShape(18.dp))
                                .background(Color(if (modalMode) 0xFF10171E else 0xE00A0C12))
                                .border(
                                    width = 1.dp,
                                    color = Color(if (modalMode) 0xFF343F48 else 0xFF414550),
                                    shape = RoundedCornerShape(18.dp)
                                )
                                .padding(
                                    horizontal = if (modalMode) 0.dp else if (compact) 12.dp else 20.dp,
                                    vertical = if (modalMode) 0.dp else if (compact) 8.dp else 16.dp
                                ),
                            compact = compact,
                        )
}

/**
 * Only the login flag is checked here. A running trial request does not block going back.
 */
private fun onBackToTrialAction(
    loading: Boolean,
    onBackToTrial: () -> Unit,
) {
    if (!loading) onBackToTrial()
}

/**
 * Starts a trial request unless a login or trial request is already running.
 */
private fun startTrialAction(
    loading: Boolean,
    trialLoading: Boolean,
    scope: CoroutineScope,
    sessionRepository: SessionRepository,
    setTrialLoading: (Boolean) -> Unit,
    setError: (String) -> Unit,
    setTrialEligible: (Boolean) -> Unit,
) {
    if (!loading && !trialLoading) {
        // The flag is set before the coroutine starts, so a repeated tap in the meantime fails the
        // guard above. Clearing it again is left to runTrialStart, which receives the setter.
        setTrialLoading(true)
        // Clears any earlier message so a stale error is not shown beside the new attempt.
        setError("")
        scope.launch {
            runTrialStart(
                sessionRepository = sessionRepository,
                setError = setError,
                setTrialLoading = setTrialLoading,
                setTrialEligible = setTrialEligible,
            )
        }
    }
}

/**
 * Handles typing in the username field. Each edit lowercases the text and clears the error.
 */
private fun onUsernameChangeAction(
    username: String,
    setUsername: (String) -> Unit,
    setError: (String) -> Unit,
) {
    // Locale.ROOT keeps the result independent of the device language. For example, "ADMIN"
    // becomes "admin" even under a Turkish locale, where the default rules would give a dotless i.
    setUsername(username.lowercase(java.util.Locale.ROOT))
    setError("")
}

/**
 * Passwords are stored exactly as typed. Only the error is reset.
 */
private fun onPasswordChangeAction(
    password: String,
    setPassword: (String) -> Unit,
    setError: (String) -> Unit,
) {
    setPassword(password)
    setError("")
}

/**
 * Validates the credentials and starts a login unless a login or trial request is running.
 */
private fun loginAction(
    loading: Boolean,
    trialLoading: Boolean,
    username: String,
    password: String,
    scope: CoroutineScope,
    sessionRepository: SessionRepository,
    setLoading: (Boolean) -> Unit,
    setError: (String) -> Unit,
    setDeviceConflict: (DeviceLimitException?) -> Unit,
) {
    if (!loading && !trialLoading) {
        // isBlank treats whitespace-only input as empty, so "   " for either field stops here
        // without a request. The username is not trimmed at this point.
        if (username.isBlank() || password.isBlank()) {
            setError("Informe o e-mail ou usuário e a senha.")
            return
        }
        // The busy flag is raised before launch. runLogin is handed setLoading, setError and
        // setDeviceConflict, so it reports back through the same states the card reads.
        setLoading(true)
        setError("")
        scope.launch {
            runLogin(
                username = username,
                password = password,
                sessionRepository = sessionRepository,
                setDeviceConflict = setDeviceConflict,
                setError = setError,
                setLoading = setLoading,
            )
        }
    }
}

/**
 * Opens the recovery view, but only while no login or trial request is running.
 */
private fun openRecoveryAction(
    loading: Boolean,
    trialLoading: Boolean,
    setRecoveryOpen: (Boolean) -> Unit,
) {
    if (!loading && !trialLoading) setRecoveryOpen(true)
}

/**
 * Prepares the custom keyboard for a field when it is opened from the card.
 */
private fun onFieldFocusChange(
    field: String,
    loading: Boolean,
    trialLoading: Boolean,
    keyboardController: SoftwareKeyboardController?,
    password: String,
    username: String,
    setKeyboardOriginal: (String) -> Unit,
    setLastKeyboardTarget: (String) -> Unit,
    setKeyboardTarget: (String) -> Unit,
) {
    if (!loading && !trialLoading) {
        // Hides the system soft keyboard so it does not overlap the in-app one. A null controller
        // simply skips this.
        keyboardController?.hide()
        // Saves the value as it was before editing so restoreOriginalAndClose can undo. Any field
        // name other than "password" is treated as the username.
        setKeyboardOriginal(if (field == "password") password else username)
        setLastKeyboardTarget(field)
        // The last target and the current target are both set. The current one is later cleared by
        // focusTargetField while the last one is kept.
        setKeyboardTarget(field)
    }
}

/**
 * Ends keyboard mode and moves focus back to the edited field.
 */
private fun focusTargetField(
    target: String?,
    passwordFocusRequester: FocusRequester,
    focusRequester: FocusRequester,
    setKeyboardTarget: (String?) -> Unit,
) {
    // The target is cleared before focus moves, so the keyboard is already closed when the field
    // gains focus.
    setKeyboardTarget(null)
    runCatching {
        // runCatching drops any exception from requestFocus, such as a requester not yet attached
        // to a node. A null or unknown target falls back to the username requester.
        if (target == "password") passwordFocusRequester.requestFocus() else focusRequester.requestFocus()
    }
}

/**
 * Cancels keyboard editing by writing the saved value back into the field, then closes the
 * keyboard.
 */
private fun restoreOriginalAndClose(
    field: String?,
    keyboardOriginal: String,
    setPassword: (String) -> Unit,
    setUsername: (String) -> Unit,
    closeKeyboard: () -> Unit,
) {
    // A null field goes to the username branch, the same as any value other than "password".
    if (field == "password") setPassword(keyboardOriginal) else setUsername(keyboardOriginal)
    closeKeyboard()
}

/**
 * Applies each keystroke from the custom keyboard to the targeted field.
 */
private fun onFieldValueChange(
    field: String?,
    value: String,
    setPassword: (String) -> Unit,
    setUsername: (String) -> Unit,
    setError: (String) -> Unit,
) {
    // Kotlin's lowercase() without arguments uses Locale.ROOT rules, which matches
    // onUsernameChangeAction.
    if (field == "password") setPassword(value) else setUsername(value.lowercase())
    setError("")
}

/**
 * Finishes keyboard editing. Only the username is normalised before closing.
 */
private fun onUsernameDone(
    field: String?,
    username: String,
    setUsername: (String) -> Unit,
    closeKeyboard: () -> Unit,
) {
    // Trimming happens only here, not per keystroke. For example, " Ana " becomes "ana".
    if (field != "password") setUsername(username.trim().lowercase())
    closeKeyboard()
}

/**
 * Closes recovery and returns focus to the given requester. A failure to focus is ignored.
 */
private fun closeRecoveryAndFocus(
    setRecoveryOpen: (Boolean) -> Unit,
    focusRequester: FocusRequester,
) {
    setRecoveryOpen(false)
    runCatching { focusRequester.requestFocus() }
}

/**
 * Dismisses the device-limit conflict only when no switch is running.
 */
private fun clearDeviceConflictIfNoSwitch(
    switchingDeviceId: String,
    setDeviceConflict: (DeviceLimitException?) -> Unit,
) {
    // A non-blank switching id means a switch is in progress, so the conflict stays visible until
    // runSwitchDevice resolves it.
    if (switchingDeviceId.isBlank()) setDeviceConflict(null)
}

/**
 * Replaces an old device after a device-limit conflict.
 */
private fun switchDeviceAction(
    oldDeviceId: String,
    switchingDeviceId: String,
    conflict: DeviceLimitException,
    scope: CoroutineScope,
    sessionRepository: SessionRepository,
    setSwitchingDeviceId: (String) -> Unit,
    setError: (String) -> Unit,
    setDeviceConflict: (DeviceLimitException?) -> Unit,
) {
    // switchingDeviceId acts as the busy flag: blank means idle. Any repeated request while it
    // holds an id does nothing.
    if (switchingDeviceId.isBlank()) {
        // Storing the id of the device being replaced marks it as in progress before the coroutine
        // runs. Resetting it is left to runSwitchDevice.
        setSwitchingDeviceId(oldDeviceId)
        scope.launch {
            runSwitchDevice(
                conflict = conflict,
                oldDeviceId = oldDeviceId,
                sessionRepository = sessionRepository,
                setError = setError,
                setSwitchingDeviceId = setSwitchingDeviceId,
                setDeviceConflict = setDeviceConflict,
            )
        }
    }
}
