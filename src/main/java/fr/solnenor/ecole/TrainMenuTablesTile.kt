/*
 * Draws the Match des tables tile, showing the kid's record fetched from the Store. Tapping it
 * passes a Tables destination for the kid to go.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Match des tables — shows the kid's best score. */
class TrainMenuTablesTile(
    private val store: Store,
    private val kid: Kid,
    private val go: (Dest) -> Unit
) {
    @Composable
    fun LazyGridItemScope.Content() {
        // The record is fetched during composition and is not remembered, so each recomposition
        // shows the current value. A record of 12 displays "Record : 12 buts".
        val record = store.tablesRecord(kid)
        Tile(
            emoji = "⚽",
            title = "Match des tables",
            subtitle = "Record : $record buts",
            color = Pal.code,
            modifier = Modifier.height(170.dp),
            index = 3,
        ) { go(Dest.Tables(kid)) }
    }
}
