/*
 * Renders the path board for one level. It reads hint, flash and won from their state holders and
 * hands PontBoard a tap callback that passes the tapped cell index to tap together with every
 * holder.
 */
package fr.solnenor.ecole

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier

// Plateau du chemin.
@Composable
internal fun BoardView(
    m: androidx.compose.ui.Modifier,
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
) {
    val hint = hintState.value
    val flash = flashState.value
    val won = wonState.value
    // The callback is rebuilt only when level, sum, store, kid or levels change. Path and the
    // state holders are captured as objects, so a tap reads their contents at that moment.
    val onTap = remember(level, sum, store, kid, levels) {
        { tapCell: Int -> tap(path, level, sum, store, kid, levels, wonState, noteState, hintState, flashState, levelIdState, tapCell) }
    }
    // Won is inverted here, so once a level is won the board receives false.
    PontBoard(level, path, hint, flash, !won, m, onTap)
}
