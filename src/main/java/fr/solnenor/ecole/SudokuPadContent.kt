/*
 * Draws the digit pad for a sudoku round and turns a tap into a move on the selected cell. The
 * digits 1 to n become violet buttons in one row, or in rows of 3 (n = 6) or 2 when wide. A tap
 * passes the selected cell and the digit to round.put. The caller shares sel, solved and ver; sel
 * below zero means no cell is chosen, and ver is bumped after each accepted digit.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable internal fun SudokuPadContent(wide: Boolean, n: Int, sel: MutableIntState, round: SudokuRound, feedback: Feedback, later: (Long) -> Unit, solved: MutableState<Boolean>, ver: MutableIntState) {
    // For example, wide with n = 6 gives [1,2,3] and [4,5,6]; wide with n = 4 gives [1,2] and
    // [3,4]; not wide puts every digit in one row.
    val rows = if (wide) (1..n).chunked(if (n == 6) 3 else 2) else listOf((1..n).toList())
    Column(Modifier, Arrangement.spacedBy(10.dp), Alignment.CenterHorizontally) {
        // The prompt follows sel, so the text switches as soon as a cell is chosen or cleared.
        Text(if (sel.intValue < 0) "Touche une case vide, puis un chiffre." else "Quel chiffre va là ?", color = Pal.soft, fontSize = 16.sp)
        rows.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                row.forEach { num ->
                    Box(Modifier.size(62.dp).clip(RoundedCornerShape(16.dp)).background(Brand.violet).testTag("sd-num-$num").bouncy {
                        // rien a faire si la grille est resolue ou si aucune case n'est choisie
                        if (solved.value || sel.intValue < 0) return@bouncy
                        // A refused digit only gives error feedback and keeps the selection, so
                        // another digit can be tried on the same cell.
                        if (round.put(sel.intValue, num)) {
                            // The selection goes back to -1, so the next digit needs a new cell to
                            // be touched first.
                            feedback.tick(); ver.intValue = ver.intValue + 1; sel.intValue = -1
                            // Only a move that completes the grid sets solved, which then blocks
                            // any further taps, and hands 900 to later.
                            if (round.done()) { solved.value = true; feedback.ok(); later(900) }
                        } else feedback.error()
                    }, contentAlignment = Alignment.Center) {
                        Text("$num", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black)
                    }
                }
            }
        }
    }
}
