/*
 * Draws the Écriture tile for the training menu grid. Tapping it sends a Tracing destination for
 * the held kid through the go callback.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Exercice d'écriture cursive au doigt. */
class TrainMenuWritingTile(
    private val go: (Dest) -> Unit,
    private val kid: Kid
) {
    @Composable
    fun LazyGridItemScope.Content() {
        // The index of 4 is the highest value passed by any of these tiles.
        Tile(
            emoji = "✍️",
            title = "Écriture",
            subtitle = "Lettres en cursive au doigt",
            color = Pal.discover,
            modifier = Modifier.height(170.dp),
            index = 4,
        ) { go(Dest.Tracing(kid)) }
    }
}
