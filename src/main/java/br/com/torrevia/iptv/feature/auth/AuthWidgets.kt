/*
 * Provides the login screen's colours and three focusable widgets: an editable field, a button
 * with enabled, focused and disabled looks, and an input-style card. The field and the button send
 * D-pad key-downs through dpad. dpad calls the handler for the pressed direction or select and
 * consumes the key only when that handler exists, so other keys keep Compose's default behaviour.
 * Each widget tracks its own focus in remembered state to choose its border and background.
 */
package br.com.torrevia.iptv.feature.auth

import android.content.res.Configuration
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ButtonColors
import androidx.tv.material3.ButtonDefaults

// Colours of the login screen.
internal val AuthWhite = Color(0xFFF5F6F8)
/**
 * Red marks the focused field and card and is the cursor colour.
 */
internal val AuthRed = Color(0xFFFF123D)
/**
 * Gold is used only for field error text.
 */
internal val AuthGold = Color(0xFFFFC247)
internal val AuthPanel = Color(0xFF121218)
internal val AuthGrayText = Color(0xFF9DA6B5)
internal val AuthTabValue = Color(0xFFB8C1D8)

/** Domains the e-mail keyboard offers to complete an address with. */
internal val loginEmailDomains = listOf("gmail.com", "hotmail.com", "outlook.com", "yahoo.com.br")

/** D-pad key-down handling shared by the auth widgets: a handler that exists consumes its key. */
private fun dpad(
    event: KeyEvent,
    up: (() -> Unit)? = null,
    down: (() -> Unit)? = null,
    left: (() -> Unit)? = null,
    right: (() -> Unit)? = null,
    select: (() -> Unit)? = null
): Boolean {
    // Only key-down is handled, so the key-up of the same press passes on unconsumed.
    if (event.type != KeyEventType.KeyDown) return false
    val handler = when (event.key) {
        Key.DirectionUp -> up
        Key.DirectionDown -> down
        Key.DirectionLeft -> left
        Key.DirectionRight -> right
        // Centre, Enter and numpad Enter all count as select.
        Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> select
        else -> null
    } ?: return false
    handler()
    return true
}

/**
 * Editable login field. On a touch screen it is typed into directly; on a TV the select key runs
 * [onClick], which opens the fullscreen keyboard. Up/down move focus through [onUp]/[onDown]; the
 * keyboard's next/done action runs [onNext] and then focuses [nextFocusRequester].
 * [errorMessage] is drawn at [errorLeft]/[errorTop] from the field's top-left corner.
 */
@Composable
internal fun AuthFocusField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    focusRequester: FocusRequester,
    nextFocusRequester: FocusRequester,
    keyboardType: KeyboardType,
    imeAction: ImeAction,
    onNext: () -> Unit,
    onDown: () -> Unit,
    onUp: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isPassword: Boolean = false,
    isPasswordVisible: Boolean = false,
    onPasswordVisibleChange: (Boolean) -> Unit = {},
    trailingText: String = "",
    errorMessage: String = "",
    errorLeft: Dp = 0.dp,
    errorTop: Dp = 0.dp,
    trailingTextModifier: Modifier = Modifier,
    focusedCornerRadius: Dp = 12.dp,
    highlightName: String = "field"
) {
    // Compares the UI mode type bits to tell a television from other devices.
    val isTv = (LocalConfiguration.current.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    var focused by remember { mutableStateOf(false) }
    // The border animates between red on focus and dark gray. highlightName keeps each field's
    // animation label distinct.
    val borderColor by animateColorAsState(if (focused) AuthRed else Color(0xFF343F48), label = "${highlightName}Highlight")
    // Only the focused field uses focusedCornerRadius; unfocused corners stay at 12 dp.
    val shape = RoundedCornerShape(if (focused) focusedCornerRadius else 12.dp)
    // runCatching keeps a next requester that is not attached from throwing out of the keyboard
    // action. onNext still runs first.
    val next = {
        onNext()
        runCatching { nextFocusRequester.requestFocus() }
        Unit
    }
    Box(modifier.fillMaxWidth()) {
        // On a TV the select key is consumed to run onClick. Elsewhere select has no handler, so
        // the field takes typing normally.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .focusRequester(focusRequester)
                .onFocusChanged { focused = it.isFocused }
                .onPreviewKeyEvent { dpad(it, up = onUp, down = onDown, select = onClick.takeIf { isTv }) }
                .background(AuthPanel, shape)
                .border(2.dp, borderColor, shape),
            singleLine = true,
            textStyle = TextStyle(color = AuthWhite, fontSize = 17.sp),
            cursorBrush = SolidColor(AuthRed),
            visualTransformation = if (isPassword && !isPasswordVisible) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
            keyboardActions = KeyboardActions(onNext = { next() }, onDone = { next() }),
            decorationBox = { innerTextField ->
                Row(Modifier.padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                        // The placeholder is drawn under the inner field only while the value is
                        // empty.
                        if (value.isEmpty()) Text(placeholder, color = AuthGrayText, fontSize = 17.sp)
                        innerTextField()
                    }
                    // Tapping the trailing text toggles password visibility, whatever the text
                    // says.
                    if (trailingText.isNotEmpty()) {
                        Text(
                            trailingText,
                            color = AuthGrayText,
                            fontSize = 17.sp,
                            modifier = trailingTextModifier.clickable { onPasswordVisibleChange(!isPasswordVisible) }
                        )
                    }
                }
            }
        )
        // Offset from the box's top-left corner, so the error can sit outside the field's 48 dp
        // height.
        if (errorMessage.isNotBlank()) {
            Text(errorMessage, color = AuthGold, fontSize = 11.5.sp, modifier = Modifier.offset(x = errorLeft, y = errorTop))
        }
    }
}

/**
 * Focusable button drawn with [colors] for its idle, focused and disabled states; [text] is its
 * spoken label. D-pad left/right run [onBack]/[onForward], up/down [onUp]/[onDown]; a disabled
 * button keeps focus but ignores clicks.
 */
@Composable
internal fun AuthDisabledButton(
    text: String,
    focusRequester: FocusRequester,
    enabled: Boolean,
    onBack: () -> Unit,
    onForward: () -> Unit,
    onUp: () -> Unit,
    onDown: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = RectangleShape,
    colors: ButtonColors = ButtonDefaults.colors(Color.Transparent, AuthWhite, Color.Transparent, AuthWhite, Color.Transparent, AuthWhite),
    content: @Composable BoxScope.() -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    // Disabled wins over focused, so a focused disabled button keeps its disabled colours but
    // still gets the white focus border.
    val container = when {
        !enabled -> colors.disabledContainerColor
        focused -> colors.focusedContainerColor
        else -> colors.containerColor
    }
    val contentColor = when {
        !enabled -> colors.disabledContentColor
        focused -> colors.focusedContentColor
        else -> colors.contentColor
    }
    // Select is not mapped here, so it is left to clickable; left and right go to onBack and
    // onForward.
    Box(
        modifier = modifier
            .focusRequester(focusRequester)
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent { dpad(it, up = onUp, down = onDown, left = onBack, right = onForward) }
            .clip(shape)
            .background(container, shape)
            .border(2.dp, if (focused) AuthWhite else Color.Transparent, shape)
            .semantics {
                // A blank text sets no content description, and disabled() reports the state to
                // accessibility services.
                if (text.isNotBlank()) contentDescription = text
                if (!enabled) disabled()
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { if (enabled) onClick() }
            ),
        contentAlignment = Alignment.Center
    ) {
        // Children reading LocalContentColor follow the state colour.
        CompositionLocalProvider(LocalContentColor provides contentColor) { content() }
    }
}

/** A focusable, clickable card that shows [text] like a read-only input (e.g. a back arrow). */
@Composable
internal fun AuthDisabledInputCard(
    text: String,
    focusRequester: FocusRequester,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = TextStyle(color = AuthWhite, fontSize = 17.sp),
    paddingHorizontal: Dp = 16.dp
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // No key handler is attached, unlike the field and the button, so the D-pad keeps its default
    // behaviour here.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .focusRequester(focusRequester)
            .onFocusChanged { focused = it.isFocused }
            .background(if (focused) AuthPanel else Color.Transparent, shape)
            .border(2.dp, if (focused) AuthRed else Color.Transparent, shape)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)
            .padding(horizontal = paddingHorizontal),
        contentAlignment = Alignment.CenterStart
    ) {
        // Limited to one line, so longer text is cut off.
        Text(text, style = textStyle, maxLines = 1)
    }
}
