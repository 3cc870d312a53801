/*
 * Draws the Français tile for the training menu grid. Tapping it hands a CoachFr destination for
 * the given kid to go.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class TrainMenuFrenchTile(
    private val go: (Dest) -> Unit,
    private val kid: Kid
) {
    @Composable
    fun LazyGridItemScope.Content() {
        // The index of 1 is the lowest passed by any tile here, and Dictée's own comment places it
        // right after this one.
        Tile(
            emoji = "✏️",
            title = "Français",
            subtitle = "Conjugaison, accords, mots",
            color = Pal.create,
            modifier = Modifier.height(170.dp),
            index = 1,
        ) { go(Dest.CoachFr(kid)) }
    }
}
