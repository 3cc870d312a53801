/*
 * Draws the Problèmes tile in the training menu's lazy grid. When tapped, it forwards a Problems
 * destination built from the held kid to the go callback.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Problèmes : écouter, dessiner, calculer. */
class TrainMenuProblemsTile(
    private val go: (Dest) -> Unit,
    private val kid: Kid
) {
    @Composable
    fun LazyGridItemScope.Content() {
        // The index of 3 is also passed by the read-aloud and tables tiles, so it is not unique to
        // this tile.
        Tile(
            emoji = "🧩",
            title = "Problèmes",
            subtitle = "Écouter, dessiner, calculer",
            color = Pal.logic,
            modifier = Modifier.height(170.dp),
            index = 3,
        ) { go(Dest.Problems(kid)) }
    }
}
