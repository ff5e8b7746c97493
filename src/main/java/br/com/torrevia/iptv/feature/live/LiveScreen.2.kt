/*
 * Builds pieces of the live-TV screen in Compose: a network-failure banner, category sidebar cells
 * with a scrolling label, dot sizing for the sidebar and a draggable channel-list scrollbar.
 * Catalog rows are mapped to JavaLiveChannel for display. D-pad movement across three playback
 * controls is kept as an index from 0 to 2 in a shared MutableState; movePlaybackFocus updates it
 * and focusPlaybackControl reads it to pick a FocusRequester. The index of the category for the
 * current playback is found by content key first, then by category name.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.DpadNavigation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every mapped channel gets the same fixed description, and logicalPosition becomes its display
 * number.
 */
private fun CatalogItemEntity.live(): JavaLiveChannel = JavaLiveChannel(
    number = logicalPosition,
    name = name,
    description = "Ao vivo",
    imageUrl = artworkUrl,
    key = contentKey,
)

/**
 * Each of the two clickable boxes calls exactly one callback, retry or route optimization, and the
 * banner keeps no state of its own.
 */
@Composable
private fun NetworkHealthBanner(
    onRetry: () -> Unit,
    onRequestAccessOptimization: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        modifier = modifier
            .focusProperties { canFocus = false }
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .statusBarsPadding()
            .background(Color(0xFF2A1B08), RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Falha de conexão ou sinal fraco",
                color = Color(0xFFFFD166),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                modifier = Modifier.weight(1f),
            )
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .height(32.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFFFD166))
                    .clickable(onClick = onRetry)
                    .padding(horizontal = 10.dp),
            ) {
                Text(
                    text = "Atualizar catálogo",
                    color = Color(0xFF261A00),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
        }
        Text(
            text = "Se o login/catálogo atualizar, mas o vídeo não iniciar, a rede ou o DNS local está bloqueando o host do stream.",
            color = Color(0xFFE5B957),
            fontSize = 11.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Permitir IPv4 primeiro e testar nova rota.",
                color = Color(0xFFB9C2D0),
                fontSize = 11.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .height(30.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF18314A))
                    .clickable(onClick = onRequestAccessOptimization)
                    .padding(horizontal = 9.dp),
            ) {
                Text(
                    text = "Otimizar rota",
                    color = Color(0xFFDDEBFF),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
        }
    }
}

/**
 * The index is clamped to 0..2 for any direction size, so it never wraps. For example, 2 with +1
 * stays 2, 0 with -1 stays 0, and 0 with +5 becomes 2.
 */
private fun movePlaybackFocus(direction: Int, controlFocus: MutableState<Int>) {
    controlFocus.value = (controlFocus.value + direction)
        .coerceIn(0, 2)
}

/**
 * The function suspends for 80 ms before requesting focus, so cancelling the calling coroutine
 * during that wait skips the request. A null channel requests nothing. Index 0 goes to previous
 * and 1 to center, and any other value, which is 2 after movePlaybackFocus, goes to next.
 */
private suspend fun focusPlaybackControl(
    channel: CatalogItemEntity?,
    controlFocus: MutableState<Int>,
    previousRequester: FocusRequester,
    centerRequester: FocusRequester,
    nextRequester: FocusRequester,
) {
    delay(80)
    when {
        channel == null -> Unit
        controlFocus.value == 0 -> previousRequester.requestFocus()
        controlFocus.value == 1 -> centerRequester.requestFocus()
        else -> nextRequester.requestFocus()
    }
}

/**
 * The first pass matches a category when any of its content keys contains channelId or is
 * contained in it. Substrings count both ways, so channelId "abc123" matches key "abc", and the
 * first matching category wins. Only if no key matches does the second pass compare the trimmed
 * categoryName, ignoring case, with displayName or name. The result is -1 when both passes fail.
 */
private fun List<CategoryEntity>.currentPlaybackIndex(
    currentPlayback: PlaybackTarget,
): Int {
    val keyIndex = indexOfFirst { category ->
        category.contentKeys().any { it in currentPlayback.channelId || currentPlayback.channelId in it }
    }
    if (keyIndex >= 0) return keyIndex
    return indexOfFirst { category ->
        currentPlayback.categoryName.trim().equals(category.displayName.trim(), ignoreCase = true) ||
            currentPlayback.categoryName.trim().equals(category.name.trim(), ignoreCase = true)
    }
}

/**
 * Selection and focus both turn the border pink, but only real focus gives the thick border and
 * pink fill; selection alone gives a dark grey fill. The focus flag is remembered per name, so a
 * new name starts unfocused.
 */
@Composable
private fun CategoryItem(
    name: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    var itemFocused by remember(name) { mutableStateOf(false) }
    val focused = selected || itemFocused
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .onFocusChanged { itemFocused = it.isFocused || it.hasFocus }
            .clickable(onClick = onClick)
            .border(
                width = if (itemFocused) 3.dp else 1.dp,
                color = if (focused) Color(0xFFFF2FA3) else Color(0xFF333947),
                shape = RoundedCornerShape(4.dp),
            )
            .background(
                if (itemFocused) Color(0xFFFF2FA3) else if (selected) Color(0xFF20252E) else Color(0xFF07090D),
                RoundedCornerShape(4.dp),
            )
            .padding(horizontal = 8.dp, vertical = 5.dp),
    ) {
        // The scroll state is created here and passed down, so the label animates a state owned by
        // this cell.
        val scroll = rememberScrollState()
        ScrollingCategoryLabel(
            name = name,
            focused = focused,
            scroll = scroll,
        )
    }
}

/**
 * The placeholder uses the same height, border and fill as an unselected, unfocused CategoryItem,
 * so the sidebar keeps its layout while data loads.
 */
@Composable
private fun CategorySkeletonItem() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .border(
                1.dp,
                Color(0xFF333947),
                RoundedCornerShape(4.dp),
            )
            .background(
                Color(0xFF07090D),
                RoundedCornerShape(4.dp),
            ),
    )
}

/**
 * When the label is unfocused it draws static grey text and returns early, so no scroll effect is
 * ever launched. When focused it draws white, horizontally scrollable text and runs the marquee
 * effect.
 */
@Composable
private fun ScrollingCategoryLabel(
    name: String,
    focused: Boolean,
    scroll: androidx.compose.foundation.ScrollState,
) {
    if (!focused) {
        Text(
            text = name,
            color = Color(0xFFB9C2D0),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontStyle = FontStyle.Italic,
            style = TextStyle(
                drawStyle = Fill,
                shadow = Shadow(
                    color = Color(0x66000000),
                    offset = Offset(0f, 1f),
                    blurRadius = 2f,
                ),
            ),
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Clip,
            modifier = Modifier.fillMaxWidth(),
        )
        // Because of this early return, the LaunchedEffect below leaves composition as soon as
        // focus is lost, which cancels a marquee that is still running.
        return
    }
    Text(
        text = name,
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        fontStyle = FontStyle.Italic,
        style = TextStyle(
            drawStyle = Fill,
            shadow = Shadow(
                color = Color(0x99000000),
                offset = Offset(0f, 1f),
                blurRadius = 2f,
            ),
        ),
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Clip,
        modifier = Modifier
            .horizontalScroll(scroll),
    )
    // Keying on name and focused restarts the animation when the text changes or focus returns.
    LaunchedEffect(name, focused) {
        if (focused) {
            delay(250)
            // The label waits 250 ms, then scrolls to the end over 4.5 s and snaps back over 350
            // ms. It does this twice and then stays at the start until the effect restarts.
            repeat(2) {
                scroll.animateScrollTo(
                    value = scroll.maxValue,
                    animationSpec = tween(4_500, easing = LinearEasing),
                )
                scroll.animateScrollTo(
                    value = 0,
                    animationSpec = tween(350, easing = LinearEasing),
                )
            }
        }
    }
}

/**
 * diameter and spacing size the sidebar dots, and scrollWindow is the count chosen per size tier.
 */
private data class SidebarDotMetrics(
    val diameter: Dp,
    val spacing: Dp,
    val scrollWindow: Int,
)

/**
 * The value is recomputed only when the category count or listHeight changes. With 10 categories
 * the dots are 5.5 dp and the window is 10. Counts from 17 to 42 give 3.2 dp and a window of 8,
 * and larger counts give 2.6 dp and 6. A count of zero or less falls into the first tier, with a
 * window equal to that count.
 */
@Composable
private fun rememberSidebarDotMetrics(
    scrollableCategoryCount: Int,
    listHeight: Dp,
): SidebarDotMetrics {
    return remember(scrollableCategoryCount, listHeight) {
        when {
            scrollableCategoryCount <= 16 -> SidebarDotMetrics(
                diameter = 5.5.dp,
                spacing = 2.6.dp,
                scrollWindow = scrollableCategoryCount,
            )
            scrollableCategoryCount <= 42 -> SidebarDotMetrics(
                diameter = 3.2.dp,
                spacing = 2.2.dp,
                scrollWindow = 8,
            )
            else -> SidebarDotMetrics(
                diameter = 2.6.dp,
                spacing = 1.8.dp,
                scrollWindow = 6,
            )
        }
    }
}

/**
 * The bar fades in over 120 ms when metrics appear and out over 160 ms when they become null.
 * During the fade-out metrics is already null, so the let block emits nothing. The caller's
 * modifier applies to the inner gesture box, not to the aligned container.
 */
@Composable
private fun BoxScope.ChannelListScrollbar(
    modifier: Modifier = Modifier,
    scrollMetrics: LiveScrollMetrics?,
) {
    AnimatedVisibility(
        visible = scrollMetrics != null,
        modifier = Modifier
            .align(Alignment.CenterEnd)
            .padding(end = 4.dp),
        enter = fadeIn(animationSpec = tween(120)),
        exit = fadeOut(animationSpec = tween(160)),
    ) {
        Column(
            modifier = Modifier.fillMaxHeight(),
            verticalArrangement = Arrangement.Center,
        ) {
            scrollMetrics?.let { metrics ->
                val dragX = remember { FloatArray(1) }
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = modifier.pointerInput(metrics) {
                        awaitEachGesture {
                            // Because consumption is not required, the drag starts even if another
                            // handler already consumed the press, and the press is then consumed
                            // here.
                            val down = awaitFirstDown(requireUnconsumed = false)
                            dragX[0] = down.position.y
                            down.consume()
                            // Each move scrolls by the change since the last recorded y. For
                            // example, a last y of 100 and a new y of 112 call scrollBy(12) and
                            // store 112. A zero change is neither applied nor consumed.
                            drag(down.id) { pointerInput ->
                                val dragDelta = pointerInput.position.y - dragX[0]
                                if (dragDelta != 0f) {
                                    metrics.scrollBy(dragDelta)
                                    pointerInput.consume()
                                    dragX[0] = pointerInput.position.y
                                }
                            }
                        }
                    },
                ) {
                    Box(
                        modifier = Modifier
                            .width(5.dp)
                            .fillMaxHeight(metrics.visibleFraction.toFloat().coerceIn(0f, 1f))
                            .clip(CircleShape)
                            .background(
                                if (metrics.isDragging) Color(0xFFFF2FA3) else Color(0xFF9AA3B2),
                            ),
                    )
                }
            }
        }
    }
}
