/*
 * Draws the Calcul tile for the training menu grid. Tapping it passes a Coach destination for the
 * held kid to the go callback.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class TrainMenuCalculTile(
    private val go: (Dest) -> Unit,
    private val kid: Kid
) {
    /**
     * Content is an extension on LazyGridItemScope, so it can only be called from inside a lazy
     * grid item.
     */
    @Composable
    fun LazyGridItemScope.Content() {
        // No index is passed here, so this tile gets whatever default Tile defines.
        Tile(
            emoji = "🎯",
            title = "Calcul",
            subtitle = "Opérations et problèmes",
            color = Pal.lessons,
            modifier = Modifier.height(170.dp),
        ) { go(Dest.Coach(kid)) }
    }
}
