/*
 * Lays out six logic-game tiles in a lazy grid. The column count is picked from the available
 * width. Every tile gets the same store, kid and navigation callback, so the tiles differ only in
 * which composable draws them.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
fun LogicMenuGrid(store: Store, kid: Kid, go: (Dest) -> Unit) {
    BoxWithConstraints {
        // A width above 700 dp gives three columns, so the six tiles fill two rows; otherwise two
        // columns give three rows.
        val cols = if (maxWidth > 700.dp) 3 else 2
        LazyVerticalGrid(
            columns = GridCells.Fixed(cols),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Item order here is the display order, filled left to right then down.
            item { MemoryTile(store, go, kid) }
            item { SudokuTile(store, go, kid) }
            item { SequenceTile(store, go, kid) }
            item { PontTile(store, go, kid) }
            item { PousseTile(store, go, kid) }
            item { GlisseTile(store, go, kid) }
        }
    }
}
