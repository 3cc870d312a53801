/*
 * Lays out the Pousse game screen by passing one shared set of Compose state holders to the board
 * view and to the side panel, so both read and change the same board, history, hint, busy, win and
 * move-count state. Content is an extension on BoxWithConstraintsScope because it reads maxWidth
 * and maxHeight to choose between a row and a column. The two children are built as lambdas that
 * take a modifier, so each layout can size them differently without repeating their arguments.
 */
package fr.solnenor.ecole

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Le tableau et la barre latérale : côte à côte si l'écran est nettement plus large que haut,
// sinon l'un sous l'autre.
internal class PousseBoardContent(
    private val prog: Animatable<Float, AnimationVector1D>,
    private val stateId: Long, private val scope: CoroutineScope,
    private val store: Store, private val kid: Kid, private val levels: List<Pousse.Level>,
    private val level: Pousse.Level,
    private val boardState: MutableState<List<PBall>>, private val movingState: MutableState<PMoving?>,
    private val hintState: MutableState<Pousse.Move?>, private val heldState: MutableState<Pair<Int, Int>?>,
    private val busyState: MutableState<Boolean>, private val wonState: MutableState<Boolean>,
    private val history: SnapshotStateList<List<PBall>>, private val noteState: MutableState<String?>,
    private val movesState: androidx.compose.runtime.MutableIntState,
    private val levelIdState: androidx.compose.runtime.MutableIntState,
    private val stuck: Boolean,
    private val solver: Pousse.Solver, private val roundState: androidx.compose.runtime.MutableIntState,
    private val thinkingState: MutableState<Boolean>, private val maxOpen: Int,
) {
@Composable
fun BoxWithConstraintsScope.Content() {
    // The row layout is used only when the width exceeds the height by more than 10 %. For
    // example, 900×800 dp gives 900 > 880, so the row is used, while 860×800 dp falls back to the
    // column.
    val big = maxWidth > maxHeight * 1.1f
    // The result of PousseBoardView is invoked with the modifier chosen by the caller, which lets
    // each layout pick its own sizing.
    val boardView = @Composable { mod: Modifier ->
        PousseBoardView(
            prog = prog,
            stateKey = stateId,
            scope = scope,
            store = store,
            kid = kid,
            levels = levels,
            level = level,
            boardState = boardState,
            movingState = movingState,
            hintState = hintState,
            heldState = heldState,
            busyState = busyState,
            wonState = wonState,
            history = history,
            noteState = noteState,
            movesState = movesState,
            levelIdState = levelIdState,
        )(mod)
    }
    // The side panel also gets the solver, round, thinking state and maxOpen, none of which the
    // board view receives.
    val side = @Composable { mod: Modifier ->
        SidePanel(
            mod,
            levels, stuck, kid, wonState,
            levelIdState, boardState, movingState,
            movesState, noteState, history, level,
            stateId, scope, solver, busyState,
            hintState, roundState, thinkingState,
            maxOpen,
        )
    }
    if (big) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The board fills the row's height and takes 7/8 of it as width, so 800 dp of height
            // gives 700 dp of width. The weighted panel then takes the width that is left.
            boardView(Modifier.fillMaxHeight().aspectRatio(7f / 8f))
            side(Modifier.weight(1f))
        }
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // In a Column, unweighted children are measured first, so the side panel gets its
            // natural height and this weighted box takes the rest. With
            // matchHeightConstraintsFirst, the width comes from that height, so the board shrinks
            // instead of overflowing. For example, 560 dp of height gives 490 dp of width.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Tableau plafonne par la hauteur disponible (mode portrait).
                boardView(Modifier.aspectRatio(7f / 8f, matchHeightConstraintsFirst = true))
            }
            side(Modifier.fillMaxWidth())
        }
    }
}
}
