// Stand-in for androidx.tv:tv-material, which the registry here doesn't serve: only the members the
// app calls (ButtonDefaults.colors and the ButtonColors it returns), under the library's names.
package androidx.tv.material3

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** The colours of a button in its idle, focused and disabled states. */
@Immutable
class ButtonColors(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color,
    val disabledContainerColor: Color,
    val disabledContentColor: Color
)

object ButtonDefaults {
    /** Colours for a button in each of its states. */
    fun colors(
        containerColor: Color,
        contentColor: Color,
        focusedContainerColor: Color,
        focusedContentColor: Color,
        disabledContainerColor: Color,
        disabledContentColor: Color
    ): ButtonColors = ButtonColors(
        containerColor,
        contentColor,
        focusedContainerColor,
        focusedContentColor,
        disabledContainerColor,
        disabledContentColor
    )
}
