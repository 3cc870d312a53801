/*
 * Shows the digits 1 to n as tappable tiles and turns each tap into a move on the sudoku round.
 * The digits sit in one row, or in wide mode they are chunked into rows. A tap writes the digit
 * into the cell whose index is in sel. The caller shares the sel, solved and ver states, and a
 * negative sel means no cell is chosen.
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

/** Pavé numérique : une seule ligne, ou en mode large des lignes de 3 chiffres (n = 6) ou de 2. */
private class SudokuPad(
    private val wide: Boolean,
    private val n: Int,
    private val sel: MutableIntState,
    private val round: SudokuRound,
    private val feedback: Feedback,
    private val later: (Long) -> Unit,
    private val solved: MutableState<Boolean>,
    private val ver: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // When wide, n = 6 gives rows [1,2,3] and [4,5,6], and n = 4 gives [1,2] and [3,4]. An odd
        // n with chunks of 2 leaves a last row holding one digit.
        val rows = if (wide) (1..n).chunked(if (n == 6) 3 else 2) else listOf((1..n).toList())
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The prompt follows sel, so it changes as soon as a cell is picked or cleared.
            Text(
                if (sel.intValue < 0) "Touche une case vide, puis un chiffre." else "Quel chiffre va là ?",
                color = Pal.soft, fontSize = 16.sp,
            )
            rows.forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { num ->
                        Box(
                            modifier = Modifier.size(62.dp).clip(RoundedCornerShape(16.dp))
                                .background(Brand.violet).testTag("sd-num-$num")
                                .bouncy {
                                    // Taps do nothing after the puzzle is solved or while no cell
                                    // is selected.
                                    if (!solved.value && sel.intValue >= 0) {
                                        // If put rejects the digit, only error feedback is given
                                        // and sel stays set, so the same cell can be tried again.
                                        if (round.put(sel.intValue, num)) {
                                            // Bumping ver tells observers the grid changed.
                                            // Resetting sel to -1 makes the next digit need a new
                                            // cell choice.
                                            feedback.tick(); ver.intValue++; sel.intValue = -1
                                            // Once the round is done, solved blocks further input
                                            // before later is called with 900.
                                            if (round.done()) { solved.value = true; feedback.ok(); later(900) }
                                        } else feedback.error()
                                    }
                                },
                            contentAlignment = Alignment.Center,
                        ) { Text("$num", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black) }
                    }
                }
            }
        }
    }
}
