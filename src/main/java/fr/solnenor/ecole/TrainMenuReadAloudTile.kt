/*
 * Draws the read-aloud tile. Its subtitle comes from the kid's latest fluence history entry in the
 * Store, and tapping it sends a ReadAloud destination for the kid through go.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Lecture à voix haute — shows last session's wpm
 *  so the kid sees their progress across runs. */
class TrainMenuReadAloudTile(
    private val store: Store,
    private val kid: Kid,
    private val go: (Dest) -> Unit
) {
    @Composable
    fun LazyGridItemScope.Content() {
        // The history is read again on each recomposition, because nothing here remembers it.
        // lastOrNull gives null for a kid with no sessions.
        val last = store.fluenceHistory(kid).lastOrNull()
        // If the last entry has a wpm of 85, this reads "Dernière : 85 mots par minute". A null
        // entry falls through to the invitation text.
        val subtitle = last?.let { "Dernière : ${it.wpm} mots par minute" }
            ?: "Lis, la tablette t'écoute"
        // The colour is an explicit ARGB literal rather than a Pal entry like the other tiles use.
        Tile(
            emoji = "📢",
            title = "Lecture à voix haute",
            subtitle = subtitle,
            color = Color(0xFFD6336C),
            modifier = Modifier.height(170.dp),
            index = 3,
        ) { go(Dest.ReadAloud(kid)) }
    }
}
