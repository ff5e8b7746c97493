/*
 * Draws one football channel option as a grid cell. The top part is a fixed-size rounded box with
 * the channel poster, which Coil loads asynchronously, or a "TV" placeholder when there is no
 * poster. The channel title sits below the box. The caller passes the focus flag on each call, and
 * focus only changes text colors, never the layout.
 */
package br.com.torrevia.iptv.feature.football

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.data.football.FootballChannelOption
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * Mosaico de um canal com logo (poster) e nome. Recebe a opção, o [context]
 * para o AsyncImage e o [focused] (destacado). Composta dentro da grade.
 */
class ChannelTile(
    private val option: FootballChannelOption,
    private val context: Context,
) {
    /**
     * As an operator, invoke lets the grid call a tile instance directly as a composable.
     */
    @Composable
    operator fun invoke(boxScope: BoxScope, focused: Boolean) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The box is always 66dp with a dark fill, so transparent logos and the placeholder
            // have the same backdrop and footprint.
            Box(Modifier.size(66.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFF0D0D12)), contentAlignment = Alignment.Center) {
                // A poster that is empty or only whitespace skips the image request and shows the
                // placeholder.
                if (option.channel.poster.isNotBlank()) {
                    // The request is not remembered, so it is rebuilt on every recomposition.
                    // Crossfade fades the logo in once it loads.
                    val logoRequest = ImageRequest.Builder(context)
                        .data(option.channel.poster)
                        .crossfade(true)
                        .build()
                    // Fit scaling keeps the whole logo visible inside the 5dp inner padding, and
                    // the channel title doubles as the content description.
                    AsyncImage(logoRequest, option.channel.title,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxSize().padding(5.dp))
                } else UltraText("TV", size = 14,
                    color = if (focused) UltraColors.red else UltraColors.muted, bold = true)
            }
            Spacer(Modifier.height(5.dp))
            // Long titles are capped at two lines so every tile keeps a similar height.
            UltraText(option.channel.title, size = 8,
                color = if (focused) Color.White else Color(0xFFE7E7EB),
                bold = true, maxLines = 2)
        }
    }
}
