/*
 * Draws one sort-round item on an 84 dp canvas with a circular shadow, painting the item's shape
 * in its color through the shape drawing call.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp

/** Rend UN pictogramme SEUL (forme + couleur), sur fond ombré circulaire. */
@Composable
fun SortItemSwatch(item: SortRound.Item) {
    Canvas(
        modifier = Modifier.size(84.dp)
            .shadow(6.dp, CircleShape, clip = false)
    ) { shape(item.shape, item.color) }
}
