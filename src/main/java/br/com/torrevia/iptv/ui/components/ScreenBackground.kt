/*
 * Draws a full-size screen background in layers, with content from the caller on top. The URL goes
 * through rememberPortalAssetModel, and the resulting model, if any, is loaded with Coil's
 * AsyncImage. When there is no model, an optional local drawable is shown instead.
 */
package br.com.torrevia.iptv.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import br.com.torrevia.iptv.core.assets.rememberPortalAssetModel
import br.com.torrevia.iptv.ui.theme.UltraColors
import coil.compose.AsyncImage
import kotlin.text.isBlank

@Composable
fun ScreenBackground(
    backgroundImageUrl: String,
    modifier: Modifier = Modifier.fillMaxSize(),
    overlayColor: Color = Color.Transparent,
    @DrawableRes localDrawable: Int? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val imageModel = rememberPortalAssetModel(backgroundImageUrl)
    // A blank URL gives a transparent base. Any other URL gives the theme background, which shows
    // beneath the area until the remote image paints.
    val fallback = if (backgroundImageUrl.isBlank()) Color.Transparent else UltraColors.background

    Box(
        modifier = modifier
            .background(fallback),
        contentAlignment = Alignment.TopStart,
    ) {
        // The local drawable only appears when there is no model, so it is never shown while a
        // remote image loads.
        if (imageModel == null && localDrawable != null) {
            Image(
                painter = painterResource(localDrawable),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }

        if (imageModel != null) {
            AsyncImage(
                model = imageModel,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }

        // The overlay colour is drawn after both images so it tints them while staying beneath the content.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(overlayColor)
        )
        // Content is emitted last so it draws above every layer, starting at TopStart.
        content()
    }
}
