/*
 * Draws an n by n grid of cells from Compose state and lets the player pick a cell to edit. Each
 * cell's index is its row times n plus its column, and sel, cells and grid.value.given all use
 * that index. Clicking a cell writes its index into sel. Because these states are read during
 * composition, the board redraws whenever any of them changes.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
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

/** Interactive n x n board; editable cells are clickable and boxes alternate background colors. */
class SudokuBoard(
    private val n: Int,
    private val sel: MutableIntState,
    private val grid: MutableState<SudokuGrid>,
    private val won: MutableState<Boolean>,
    private val cells: SnapshotStateList<Int>,
    private val symbols: List<String>,
) {
    /**
     * The caller's Modifier gets a square aspect ratio, so the board's size comes from the
     * surrounding layout.
     */
    @Composable operator fun invoke(m: Modifier) {
        Column(
            m.aspectRatio(1f).clip(RoundedCornerShape(12.dp))
                .border(4.dp, Pal.ink, RoundedCornerShape(12.dp)),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            // Each row and each cell get equal weight, so all n by n cells share the square
            // equally.
            for (r in 0 until n) Row(
                Modifier.weight(1f), horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                for (c in 0 until n) {
                    val i = r * n + c
                    // Adds the two block coordinates and checks the parity of the sum, which makes
                    // a checkerboard of blocks. For instance, with br and bc both 2, cell (1, 3)
                    // gives 0 + 1 = 1, so it takes the tinted background.
                    val altBg = (r / grid.value.br + c / grid.value.bc) % 2 == 0
                    // Clicks are disabled on given cells and once won is true, so tapping cannot
                    // make either of them the selection.
                    Box(
                        Modifier.weight(1f).fillMaxHeight().background(
                            when {
                                // Selection is checked first, so the selected cell's highlight
                                // replaces its block color.
                                i == sel.intValue -> Pal.logic.copy(0.25f)
                                altBg -> Color.White
                                else -> Color(0xFFF1EEFB)
                            }
                        ).border(0.5.dp, Color(0xFFB9BCCB)).clickable(
                            enabled = !grid.value.given[i] && !won.value
                        ) { sel.intValue = i },
                        contentAlignment = Alignment.Center,
                    ) {
                        // A negative value leaves the cell blank. Otherwise the value indexes
                        // symbols, so every value must be below symbols.size.
                        val cellV = cells[i]
                        // The warning color wins whenever conflict reports the cell, even for
                        // given cells. Otherwise given cells use ink and player values use logic.
                        if (cellV >= 0) Text(
                            symbols[cellV],
                            fontSize = (if (n == 4) 40 else 30).sp,
                            fontWeight = if (grid.value.given[i]) FontWeight.ExtraBold else FontWeight.Medium,
                            color = if (conflict(cells, n, grid, i))
                                Pal.warnLine
                            else if (grid.value.given[i]) Pal.ink else Pal.logic
                        )
                    }
                }
            }
        }
    }
}
