package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Shared profile glyph for the top navigation. The Boolean argument is ignored, so the glyph looks
 * the same for either value.
 */
object ComposableSingletonsAppTopNavKt {
    // Person-shaped glyph: a round head above a rounded body.
    internal val profileIcon: @Composable BoxScope.(Boolean) -> Unit =
        { _ ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The head, gap and body stack as navGlyphDp(7f), navGlyphDp(2f) and navGlyphDp(6f). The full-size column
                // centres this stack vertically.
                Box(
                    modifier = Modifier
                        .size(navGlyphDp(7f))
                        .background(
                            color = Color.White,
                            shape = CircleShape
                        )
                )
                Spacer(modifier = Modifier.height(navGlyphDp(2f)))
                // The body is navGlyphDp(13f) wide, against the head's navGlyphDp(7f), so it reads as shoulders
                // under a smaller head.
                Box(
                    modifier = Modifier
                        .width(navGlyphDp(13f))
                        .height(navGlyphDp(6f))
                        .background(
                            color = Color.White,
                            shape = RoundedCornerShape(navGlyphDp(4f))
                        )
                )
            }
        }
}

/** Size in dp for the top navigation's glyphs; the navigation applies no extra scale. */
internal fun navGlyphDp(value: Float): Dp = value.dp
