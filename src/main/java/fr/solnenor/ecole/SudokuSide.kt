/*
 * Shows the controls beside a sudoku grid: an instruction line, a row of symbol buttons, an erase
 * button and a give-up button, or a single next-grid button once won is true. Every edit goes
 * through the shared state holders: symbol and erase buttons write into cells at the selected
 * index, and the other buttons replace grid. Nothing is written while sel is below zero, meaning
 * no cell is selected.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** -- Sudoku -- */
@Composable
fun SudokuSide(
    symbols: List<String>,
    kid: Kid,
    sel: MutableIntState,
    cells: SnapshotStateList<Int>,
    store: Store,
    won: MutableState<Boolean>,
    grid: MutableState<SudokuGrid>
) {
Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    // The noun is chosen from the length of symbols[0], so the list must not be empty: "7" has
    // length 1 and gives "chiffre", while an emoji stored as a surrogate pair has length 2 and
    // gives "fruit".
    Text(
        if (won.value) "Grille réussie ! 🎉"
        else "Chaque ${if (symbols[0].length > 1) "fruit" else "chiffre"} une seule fois par ligne, par colonne et par bloc.",
        color = if (won.value) Pal.good else Pal.ink,
        fontSize = 19.sp,
        fontWeight = if (won.value) FontWeight.ExtraBold else FontWeight.Normal
    )
    if (!won.value) ConsigneButton(
        kid,
        "Chaque ${if (symbols[0].length > 1) "fruit" else "chiffre"} une seule fois par ligne, par colonne et par bloc.",
        grid.value
    )

    if (!won.value) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            symbols.forEachIndexed { i, s ->
                Box(
                    modifier = Modifier.size(58.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.White)
                        .border(2.dp, Pal.logic, RoundedCornerShape(14.dp))
                        .clickable {
                            // The cell stores the symbol's index, not its text, so tapping the
                            // third button writes 2.
                            if (sel.intValue >= 0) cells[sel.intValue] = i
                        },
                    contentAlignment = Alignment.Center
                ) { Text(s, fontSize = 26.sp, fontWeight = FontWeight.Bold) }
            }
        }
        // Writing -1 marks the selected cell as empty.
        OutlinedButton(onClick = { if (sel.intValue >= 0) cells[sel.intValue] = -1 }) {
            Text("Effacer", fontWeight = FontWeight.Bold)
        }
        // The failure is reported before the skill is read, so the new grid is built from the
        // skill value after the report.
        TextButton(onClick = {
            store.report(kid, "sudoku", false)
            grid.value = makeSudoku(store.skill(kid, "sudoku"))
        }) { Text("Je ne sais pas") }
    } else {
        // This path makes a new grid without reporting anything to store.
        BigButton("Grille suivante ➜") {
            grid.value = makeSudoku(store.skill(kid, "sudoku"))
        }
    }
}
}
