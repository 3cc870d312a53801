/*
 * Draws the Dictée tile in the training menu grid. Tapping it sends a Dictation destination for
 * this kid through go, and the screen switch is left to the caller.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/* ----------------------------- Exercices ----------------------------- */

class TrainMenuDictationTile(
    private val go: (Dest) -> Unit,
    private val kid: Kid
) {
    /**
     * The 170 dp height is the same as every other menu tile here. The emoji, title, subtitle and
     * colour are fixed, so this tile never reads any stored state.
     */
    @Composable
    fun LazyGridItemScope.Content() {
        // index = 2 follows Français at 1.
        Tile(
            emoji = "🎧",
            title = "Dictée",
            subtitle = "Écoute et écris sans faute",
            color = Pal.stories,
            modifier = Modifier.height(170.dp),
            index = 2,
        ) { go(Dest.Dictation(kid)) }
    }
}
