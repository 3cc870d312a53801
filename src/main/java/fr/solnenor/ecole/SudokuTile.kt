/*
 * Shows the child's "sudoku" skill level on a tile whose tap navigates to Dest.Sudoku for that
 * child.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Tuile Sudoku du menu « Logique ». */
@Composable
fun SudokuTile(
    store: Store,
    go: (Dest) -> Unit,
    kid: Kid
) {
    val level = store.skill(kid, "sudoku")
    // A zero level displays as "Niveau 0".
    Tile("🔢", "Sudoku", "Niveau $level", Pal.logic, Modifier.height(170.dp)) { go(Dest.Sudoku(kid)) }
}
