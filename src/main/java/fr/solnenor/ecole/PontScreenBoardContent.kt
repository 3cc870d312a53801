/*
 * Lays out the game board and its side panel in landscape or portrait, depending on the size of
 * the enclosing BoxWithConstraints. Both branches pass the same level, path and state holders to
 * BoardView and SideContent, so the board and the panel act on shared state. The board keeps the
 * level's column-to-row ratio inside its own box.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

// Contenu de PontScreen dans un scope BoxWithConstraints (paysage/portrait).
@Composable
internal fun BoxWithConstraintsScope.PontScreenBoardContent(
    level: Pont.Level,
    path: SnapshotStateList<Int>,
    sum: Int,
    store: Store,
    kid: Kid,
    levels: List<Pont.Level>,
    hintState: MutableState<Int?>,
    flashState: MutableState<Int?>,
    wonState: MutableState<Boolean>,
    noteState: MutableState<String?>,
    levelIdState: MutableIntState,
    scope: CoroutineScope,
    solver: Pont.Solver,
    roundState: MutableIntState,
    thinkingState: MutableState<Boolean>,
    maxOpen: Int,
) {
    // Landscape applies only when width exceeds height by more than 10%. At 1000 by 900, 1000 >
    // 990 gives landscape. At 1000 by 910, 1000 > 1001 is false, and a square screen is portrait
    // too.
    val wide = maxWidth > maxHeight * 1.1f
    // Converting to float before dividing keeps the fraction: 6 columns over 4 rows gives 1.5, not
    // the integer 1.
    val aspect = level.cols.toFloat() / level.rows
    if (wide) {
        // Paysage : plateau à gauche, panneau latéral à droite
        Row(Modifier,
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Top) {
            // Weights 1.2 and 1 give the board box about 55% of the width left after the 24 dp
            // gap.
            Box(Modifier.fillMaxHeight().weight(1.2f), contentAlignment = Alignment.Center) {
                // With matchHeightConstraintsFirst set, the ratio is fitted to the box height
                // before the width.
                BoardView(Modifier.aspectRatio(aspect, true), level, path, sum, store, kid, levels, hintState, flashState, wonState, noteState, levelIdState)
            }
            SideContent(Modifier.weight(1f), sum, level, path, levels, kid, wonState, levelIdState, noteState,
                scope, solver, hintState, roundState, thinkingState, flashState, maxOpen)
        }
    } else {
        // Portrait : plateau en haut, panneau en dessous
        Column(Modifier,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            // The panel has no weight, so it is measured first and the board box takes the
            // remaining height.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                BoardView(Modifier.aspectRatio(aspect, true), level, path, sum, store, kid, levels, hintState, flashState, wonState, noteState, levelIdState)
            }
            // The panel gets the same arguments as in landscape, so only the layout differs.
            SideContent(Modifier.fillMaxWidth(), sum, level, path, levels, kid, wonState, levelIdState, noteState,
                scope, solver, hintState, roundState, thinkingState, flashState, maxOpen)
        }
    }
}
