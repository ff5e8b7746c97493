/*
 * Draws one favorite as a focusable poster card and turns a favorite back into a catalog item.
 * FavoritePosterCard passes its own requester and up to four neighbour requesters to
 * TvFocusableBox, which hands a focus flag to the content lambda; the card adds the title overlay
 * only while that flag is true. toCatalogItem copies the favorite's stored fields one to one and
 * sets backdrop to an empty string, since no favorite field is mapped to it.
 */
package br.com.torrevia.iptv.feature.favorites

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.FavoriteEntity
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import coil.compose.AsyncImage

/**
 * A favorite's 2:3 poster in the favorites grid; the title shows on focus. [dpadIndex] and
 * [columns] place the card in the grid, whose key handler moves focus between cards.
 */
@Composable
internal fun FavoritePosterCard(
    item: FavoriteEntity,
    requester: FocusRequester,
    dpadIndex: Int,
    columns: Int,
    onClick: () -> Unit,
    onFocused: () -> Unit,
    focusRight: FocusRequester? = null,
    focusLeft: FocusRequester? = null,
    focusDown: FocusRequester? = null,
    focusUp: FocusRequester? = null,
) {
    // Padding comes before fillMaxWidth and the 2:3 ratio, so the poster is the cell width minus
    // 12 dp and its height follows from that; a 132 dp cell gives a 120 dp wide, 180 dp tall
    // poster.
    TvFocusableBox(
        onClick = onClick,
        modifier = Modifier.padding(6.dp).fillMaxWidth().aspectRatio(2f / 3f),
        shape = 12.dp,
        requester = requester,
        focusLeft = focusLeft,
        focusRight = focusRight,
        focusUp = focusUp,
        focusDown = focusDown,
        onFocused = onFocused,
    ) { focused ->
        Box(Modifier.fillMaxSize().background(Color(0xFF17171D))) {
            // Crop makes any poster shape cover the whole 2:3 box. The title doubles as the
            // content description, and the 0xFF17171D background shows until the image is drawn.
            AsyncImage(item.poster, item.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // The scrim and title are composed only while focused, so unfocused cards show the
            // bare poster.
            if (focused) {
                // The gradient runs from transparent at the top to black at 0xCC alpha at the
                // bottom, darkening where the title sits. matchParentSize keeps the overlay from
                // changing the box's size.
                Box(Modifier.matchParentSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000)))))
                // Declared after the scrim so it is drawn above it, and held to two lines,
                // bottom-left, inside 10 dp.
                UltraText(item.title, bold = true, maxLines = 2, fontSize = 13, modifier = Modifier.align(Alignment.BottomStart).padding(10.dp))
            }
        }
    }
}

/** The catalog item a favorite stands for, so it opens like any grid item. */
internal fun FavoriteEntity.toCatalogItem(): CatalogItemEntity = CatalogItemEntity(
    key = contentKey,
    id = streamId,
    type = contentType,
    categoryId = categoryId,
    title = title,
    poster = poster,
    backdrop = "",
    containerExt = containerExtension,
)
