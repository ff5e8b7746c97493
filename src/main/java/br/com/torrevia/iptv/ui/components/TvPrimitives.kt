/*
 * Compose building blocks for a D-pad driven TV screen: a region switch for focusability, a
 * focusable clickable box, a text primitive and a single-line text field. TvFocusRegion provides a
 * composition local that every TvFocusableBox below it reads to decide whether it may take focus.
 * The box keeps its own focus flag and derives scale, fill, border, text colour, bring-into-view
 * and long-press handling from it. It also provides a content colour that UltraText uses when no
 * colour is passed, so text inside a box follows the box's fill.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import br.com.torrevia.iptv.ui.theme.UltraColors
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Indica se os elementos focáveis da região atual podem receber foco.
 */
private val LocalTvFocusEnabled = compositionLocalOf { true }

/** Text colour inside a [TvFocusableBox]; [UltraText] uses it when no colour is given. */
private val LocalTvContentColor = compositionLocalOf { UltraColors.text }

/**
 * Propaga a elegibilidade de foco para o conteúdo.
 */
@Composable
fun TvFocusRegion(
    enabled: Boolean,
    content: @Composable () -> Unit
) {
    // Regions nest as composition locals do: the innermost provider wins, so an enabled region
    // inside a disabled one makes its content focusable again.
    CompositionLocalProvider(LocalTvFocusEnabled provides enabled, content = content)
}

@Composable
fun TvFocusableBox(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    scaleFocused: Float = 1f,
    radius: Dp = 14.dp,
    focusedBorder: Color = UltraColors.red,
    idleBorder: Color = Color(0xFF2A2A32),
    background: Color = UltraColors.surface,
    padding: PaddingValues = PaddingValues(0.dp),
    requester: FocusRequester? = null,
    focusLeft: FocusRequester? = null,
    focusRight: FocusRequester? = null,
    focusUp: FocusRequester? = null,
    focusDown: FocusRequester? = null,
    onDpadUp: (() -> Boolean)? = null,
    onDpadDown: (() -> Boolean)? = null,
    onDpadLeft: (() -> Boolean)? = null,
    onDpadRight: (() -> Boolean)? = null,
    onFocused: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    bringIntoViewOnFocus: Boolean = false,
    // Other names callers give the settings above; where a caller passes two, the later one wins.
    focusedScale: Float = scaleFocused,
    focusScale: Float = focusedScale,
    cornerRadius: Dp = radius,
    shape: Dp = cornerRadius,
    corner: Dp = shape,
    focusedBorderColor: Color = focusedBorder,
    focusBorderColor: Color = focusedBorderColor,
    normalBorder: Color = idleBorder,
    unfocusedBorderColor: Color = normalBorder,
    borderColor: Color = unfocusedBorderColor,
    backgroundColor: Color = background,
    containerColor: Color = backgroundColor,
    // Fill while focused; by default the same as the idle fill.
    focusedBackground: Color = containerColor,
    focusedBackgroundColor: Color = focusedBackground,
    focusedContainerColor: Color = focusedBackgroundColor,
    focusBackground: Color = focusedContainerColor,
    focusedBg: Color = focusBackground,
    // Text colour while focused; otherwise the text contrasts with the fill.
    focusedContentColor: Color? = null,
    focusedTextColor: Color? = focusedContentColor,
    contentPadding: PaddingValues = padding,
    focusRequester: FocusRequester? = requester,
    assignedFocusRequester: FocusRequester? = focusRequester,
    leftFocusRequester: FocusRequester? = focusLeft,
    leftRequester: FocusRequester? = leftFocusRequester,
    nextFocusLeft: FocusRequester? = leftRequester,
    rightFocusRequester: FocusRequester? = focusRight,
    nextFocusRight: FocusRequester? = rightFocusRequester,
    upFocusRequester: FocusRequester? = focusUp,
    upRequester: FocusRequester? = upFocusRequester,
    nextFocusUp: FocusRequester? = upRequester,
    downFocusRequester: FocusRequester? = focusDown,
    downRequester: FocusRequester? = downFocusRequester,
    nextFocusDown: FocusRequester? = downRequester,
    onUp: (() -> Boolean)? = onDpadUp,
    onDown: (() -> Boolean)? = onDpadDown,
    onLeft: (() -> Boolean)? = onDpadLeft,
    onRight: (() -> Boolean)? = onDpadRight,
    onFocusChange: (() -> Unit)? = onFocused,
    // Called when focus leaves the box.
    onRecordExitFocus: (() -> Unit)? = null,
    // A disabled box can neither take focus nor be clicked.
    enabled: Boolean = true,
    // Requests focus once, a frame after the box is first composed.
    initiallyFocused: Boolean = false,
    content: @Composable BoxScope.(focused: Boolean) -> Unit
) {
    // Combined with enabled in canFocus, so a box is focusable only when both its region and its
    // own flag allow it.
    val focusEnabled = LocalTvFocusEnabled.current
    var focused by remember { mutableStateOf(false) }
    val interaction = remember { MutableInteractionSource() }
    val scope = rememberCoroutineScope()
    // Rebuilt only when bringIntoViewOnFocus changes; a null requester means no bring-into-view
    // modifier is attached and no scroll job is started.
    val bringIntoViewRequester = remember(bringIntoViewOnFocus) {
        if (bringIntoViewOnFocus) BringIntoViewRequester() else null
    }
    // Press-tracking state shared by the key handler and the focus handler; the focus handler
    // resets it whenever focus is lost.
    var longPressJob by remember { mutableStateOf<Job?>(null) }
    var bringIntoViewJob by remember { mutableStateOf<Job?>(null) }
    var longPressTriggered by remember { mutableStateOf(false) }
    var activationPressed by remember { mutableStateOf(false) }
    // The caller's requester wins; without one, an internal requester exists only when
    // initiallyFocused is set, and otherwise no focusRequester modifier is attached at all.
    val boxRequester = assignedFocusRequester ?: remember { FocusRequester() }.takeIf { initiallyFocused }
    if (initiallyFocused) {
        // Keyed on Unit, so it runs once while the box stays in composition; waiting one frame
        // lets the focusRequester modifier attach before requestFocus, and runCatching drops any
        // exception the request throws.
        LaunchedEffect(Unit) {
            withFrameNanos { }
            runCatching { boxRequester?.requestFocus() }
        }
    }
    // focusedBg defaults through the alias chain to containerColor, so the fill only changes on
    // focus when a focused colour is passed.
    val fill = if (focused) focusedBg else containerColor
    // focusedTextColor applies only while focused; otherwise an opaque-enough light fill gets dark
    // text. Example: a white fill (alpha 1, luminance 1) gives 0xFF111117, while a fully
    // transparent fill gives UltraColors.text whatever its RGB.
    val contentColor = focusedTextColor?.takeIf { focused }
        ?: if (fill.alpha > 0.5f && fill.luminance() > 0.5f) Color(0xFF111117) else UltraColors.text
    // No ripple is drawn; the focus look comes from the border and scale. Activation keys are
    // consumed earlier by the preview handler, so this handles pointer clicks, and enabled = false
    // blocks them.
    val gestureModifier = Modifier.clickable(
        enabled = enabled,
        interactionSource = interaction,
        indication = null,
        onClick = onClick
    )
    // Requesters come first so they target the whole box; zIndex and scale lift a focused box over
    // its neighbours; clip, fill and border follow the rounded shape; padding comes last so only
    // the content is inset.
    val focusableModifier = modifier
        .let { current -> boxRequester?.let { current.focusRequester(it) } ?: current }
        .let { current ->
            bringIntoViewRequester?.let { bringRequester ->
                current.bringIntoViewRequester(bringRequester)
            } ?: current
        }
        .focusProperties {
            canFocus = focusEnabled && enabled
            // Only the directions that were given are overridden; a null neighbour leaves the
            // default focus search in place.
            nextFocusLeft?.let { left = it }
            nextFocusRight?.let { right = it }
            nextFocusUp?.let { up = it }
            nextFocusDown?.let { down = it }
        }
        .zIndex(if (focused) 1f else 0f)
        .scale(if (focused) focusScale else 1f)
        .clip(RoundedCornerShape(corner))
        .background(fill)
        .border(
            BorderStroke(
                if (focused) 2.dp else 1.dp,
                if (focused) focusBorderColor else borderColor
            ),
            RoundedCornerShape(corner)
        )
        .onFocusChanged {
            // Checked before focused is updated, so the exit callback fires only on a
            // focused-to-unfocused change.
            if (focused && !it.isFocused) onRecordExitFocus?.invoke()
            focused = it.isFocused
            if (it.isFocused) {
                onFocusChange?.invoke()
                // Apenas uma coroutine por foco fica ativa; as anteriores são canceladas.
                if (bringIntoViewRequester != null) {
                    // A newer focus gain cancels an earlier scroll request that is still running.
                    bringIntoViewJob?.cancel()
                    bringIntoViewJob = scope.launch { bringIntoViewRequester.bringIntoView() }
                }
            }
            // Losing focus drops any pending long press and the press flag, so a key release
            // arriving later cannot commit a click or a long click.
            if (!it.isFocused) {
                bringIntoViewJob?.cancel()
                bringIntoViewJob = null
                longPressJob?.cancel()
                longPressJob = null
                longPressTriggered = false
                activationPressed = false
            }
        }
        .onPreviewKeyEvent { event ->
            if (event.type == KeyEventType.KeyDown) {
                // handled is null when no handler is given; only true consumes the key, while
                // false or null lets focus move by the focusProperties neighbours.
                val handled = when (event.key) {
                    Key.DirectionUp -> onUp?.invoke()
                    Key.DirectionDown -> onDown?.invoke()
                    Key.DirectionLeft -> onLeft?.invoke()
                    Key.DirectionRight -> onRight?.invoke()
                    else -> null
                }
                if (handled == true) return@onPreviewKeyEvent true
            }
            // Every other key, including unhandled arrows, is returned unconsumed.
            val isActivationKey = event.key == Key.DirectionCenter ||
                event.key == Key.Enter ||
                event.key == Key.NumPadEnter

            if (!isActivationKey) {
                return@onPreviewKeyEvent false
            }

            when (event.type) {
                KeyEventType.KeyDown -> {
                    // Repetições sem um pressionamento inicial registrado são apenas consumidas.
                    if (!activationPressed && event.nativeKeyEvent.repeatCount > 0) {
                        return@onPreviewKeyEvent true
                    }
                    // Only the first KeyDown of a press arms the state; repeated KeyDowns while
                    // the key is held are consumed without starting another timer.
                    if (!activationPressed) {
                        activationPressed = true
                        longPressTriggered = false

                        if (onLongClick != null) {
                            longPressJob = scope.launch {
                                // The flag is set before onLongClick runs, so the later KeyUp sees
                                // it and skips onClick.
                                delay(650L)
                                longPressTriggered = true
                                onLongClick()
                            }
                        }
                    }
                    true
                }

                KeyEventType.KeyUp -> {
                    // Example: release after 300 ms means pressed and not triggered, so onClick
                    // runs; release after 700 ms means the long press already fired, so it does
                    // not; a KeyUp with no recorded KeyDown, as when focus arrived while the key
                    // was held, does nothing.
                    val shouldCommitClick = activationPressed && !longPressTriggered

                    activationPressed = false
                    longPressJob?.cancel()
                    longPressJob = null
                    longPressTriggered = false

                    if (shouldCommitClick) {
                        onClick()
                    }

                    // Both KeyDown and KeyUp of activation keys are consumed, so clickable and
                    // parent handlers do not act on them as well.
                    true
                }

                else -> false
            }
        }
        .then(gestureModifier)
        .padding(contentPadding)
    // Content sees the focus flag as a parameter and the contrast colour through
    // LocalTvContentColor.
    Box(
        modifier = focusableModifier,
        contentAlignment = Alignment.TopStart
    ) { CompositionLocalProvider(LocalTvContentColor provides contentColor) { content(focused) } }
}
/**
 * Any of the nine bold flags makes the text bold, focus and selection flags included. Size and
 * line limit are read only from the ends of their alias chains, fontSizeSp and lines. The default
 * colour is the enclosing TvFocusableBox's content colour, or UltraColors.text outside any box.
 */
@Composable
fun UltraText(text: String, modifier: Modifier = Modifier, size: Int = 16, color: Color = LocalTvContentColor.current, bold: Boolean = false, maxLines: Int = Int.MAX_VALUE,
    // Other names callers give the size, the line limit and the bold weight.
    fontSize: Int = size, sizeSp: Int = fontSize, fontSizeSp: Int = sizeSp, lines: Int = maxLines,
    weight: Boolean = false, strong: Boolean = false, accent: Boolean = false, isBold: Boolean = false, fontWeight: Boolean = false,
    focused: Boolean = false, isFocused: Boolean = false, isSelected: Boolean = false) {
    val heavy = bold || weight || strong || accent || isBold || fontWeight || focused || isFocused || isSelected
    BasicText(text, modifier, style = TextStyle(color, fontSizeSp.sp, if (heavy) FontWeight.Bold else FontWeight.Normal), maxLines = lines)
}
/**
 * A single-line field with a focus-dependent border. password masks the input and, by default,
 * selects the password keyboard type. The placeholder shows whenever value is blank,
 * whitespace-only included.
 */
@Composable
fun TvTextField(value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier, password: Boolean = false, keyboardType: KeyboardType = if (password) KeyboardType.Password else KeyboardType.Text, requester: FocusRequester? = null, focusUp: FocusRequester? = null, focusDown: FocusRequester? = null) {
    // Used only for the border width and colour; it changes nothing else in the field.
    var focused by remember { mutableStateOf(false) }
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = (requester?.let { modifier.focusRequester(it) } ?: modifier)
            .focusProperties {
                // Neighbours are set both here and in the key handler below, which moves focus
                // explicitly on Up and Down.
                focusUp?.let { up = it }
                focusDown?.let { down = it }
            }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (event.key) {
                    // With a neighbour the key is consumed even if requestFocus throws, since
                    // runCatching drops the error; without one the key passes on.
                    Key.DirectionUp -> focusUp?.let { runCatching { it.requestFocus() }; true } ?: false
                    Key.DirectionDown -> focusDown?.let { runCatching { it.requestFocus() }; true } ?: false
                    else -> false
                }
            }
            .clip(RoundedCornerShape(12.dp)).background(Color(0xFF121218))
            .border(if (focused) 2.dp else 1.dp, if (focused) UltraColors.red else Color(0xFF34343D), RoundedCornerShape(12.dp))
            .onFocusChanged { focused = it.isFocused }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false, keyboardType = keyboardType),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        singleLine = true,
        textStyle = TextStyle(color = UltraColors.text, fontSize = 17.sp),
        cursorBrush = SolidColor(UltraColors.red),
        decorationBox = { inner -> if (value.isBlank()) UltraText(placeholder, size = 15, color = UltraColors.muted); inner() }
    )
}
