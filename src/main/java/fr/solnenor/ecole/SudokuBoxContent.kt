/*
 * Lays out a sudoku board together with its side panel, placing them in a row when the available
 * box is wider than tall and in a column otherwise. The class only holds Compose state and hands
 * the same state objects to both `board` and `side` on each composition.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Rendu adaptatif de la boîte : la grille à gauche, les contrôles à droite quand la boîte est
 * plus large que haute, tout à la suite sinon.
 */
internal class SudokuBoxContent(
    private val n: Int,
    private val sel: MutableIntState,
    private val grid: MutableState<SudokuGrid>,
    private val won: MutableState<Boolean>,
    private val cells: SnapshotStateList<Int?>,
    private val symbols: List<String>,
    private val kid: Kid?,
    private val store: Store,
) {
    @Composable
    operator fun invoke(col: BoxWithConstraintsScope) {
        // Wrapping the side panel in a lambda lets both branches call it with identical arguments.
        val side: @Composable () -> Unit = { side(symbols, kid, sel, cells, store, won, grid) }
        // Equal sizes, such as a 400 by 400 dp box, take the column branch.
        if (col.maxWidth > col.maxHeight) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The board fills the row height, and the side panel follows 24 dp to its right.
                board(Modifier.fillMaxHeight(), n, sel, grid, won, cells, symbols)
                side()
            }
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The board fills the column width, and the side panel sits 20 dp below it.
                board(Modifier.fillMaxWidth(), n, sel, grid, won, cells, symbols)
                side()
            }
        }
    }
}
