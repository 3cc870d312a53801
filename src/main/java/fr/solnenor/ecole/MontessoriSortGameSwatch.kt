/*
 * Draws one item to sort as an 84 dp disc-shadowed swatch, painting the item's shape and colour on
 * a Canvas.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

/** Mini aperçu coloré d'un objet à trier. */
internal class MontessoriSortGameSwatch(
    private val item: SortRound.Item,
) {
    @Composable
    fun Content() {
        // The shadow uses clip = false, so the drawing is not cut to the circle. The draw lambda
        // is remembered with item as its key, so it is rebuilt only when the item changes.
        Canvas(
            Modifier.size(84.dp)
                .shadow(6.dp, CircleShape, clip = false),
            remember<DrawScope.() -> Unit>(item) {
                {
                    shape(item.shape, item.color)
                }
            },
        )
    }
}
