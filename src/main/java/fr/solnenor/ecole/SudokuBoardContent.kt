/*
 * Draws an n×n Sudoku grid as a column of rows of cells. Each cell's value and given flag are read
 * from the round's flat arrays. Spacers between cells are 4 dp at box boundaries and 1 dp
 * elsewhere. Tapping an empty, non-given cell stores its index in selState, which also drives the
 * highlight colour.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// --- le tableau de Sudoku : blocs délimités par un trait plus épais ---
// (les bords partagés s'élargissent : gouttières plus grandes aux frontières de bloc)
@Composable
internal fun SudokuBoardContent(
    verState: MutableIntState,
    n: Int,
    round: SudokuRound,
    cell: Float,
    selState: MutableIntState,
    kid: Kid
) {
    // lecture de la version : recompose le tableau quand elle change
    verState.intValue
    Column(
        modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(Brand.navy).padding(4.dp).testTag("sd-grid")
    ) {
        repeat(n) { r ->
            if (r > 0) Spacer(Modifier.height(if (r % round.boxH == 0) 4.dp else 1.dp))
            Row {
                repeat(n) { c ->
                    if (c > 0) Spacer(Modifier.width(if (c % round.boxW == 0) 4.dp else 1.dp))
                    // Row-major index: with n = 9, r = 2 and c = 4 give 22.
                    val idx = r * n + c
                    val v = round.grid[idx]
                    // The given test comes first, so a given cell never takes the selection
                    // colour.
                    val cellColor = when {
                        round.given[idx] -> Color(0xFFE8EAF2)
                        idx != selState.intValue -> Color.White
                        else -> Color(0xFFDCD0F5)
                    }
                    // With cell = 40, the box is 35 dp square.
                    val cellBase = Modifier.size(cell.dp - 5.dp) // < cell : gouttière de 5 dp
                        .background(cellColor)
                        .testTag("sd-cell-$idx")
                    // Keyed on v, so the lambda is rebuilt when the cell fills. Once v > 0, a tap
                    // no longer changes the selection.
                    val onCellClick = remember(round, idx, v) {
                        {
                            if (!round.given[idx] && v == 0) selState.intValue = idx
                        }
                    }
                    Box(
                        modifier = cellBase.bouncy(onClick = onCellClick),
                        contentAlignment = Alignment.Center
                    ) {
                        // Zero marks an empty cell, which shows no text.
                        if (v > 0) {
                            // The font is 45% of cell, so cell = 40 gives 18 sp. Given digits are
                            // ink and Black, while player digits use kidColor and Bold.
                            Text(
                                v.toString(),
                                color = if (round.given[idx]) Pal.ink else kidColor(kid),
                                fontSize = (cell * 0.45f).sp,
                                fontWeight = if (round.given[idx]) FontWeight.Black else FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }
}
