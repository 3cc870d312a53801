/*
 * Connects the Pousse screen's shared mutable state to the PousseBoard composable. Each
 * composition reads the board, the moving ball, the animation progress, the hint, the held cell
 * and the busy and won flags, then passes them down. The two callbacks write back: holding only
 * sets the held cell, while launching hands every state holder and the chosen cell and direction
 * to pousseScreenPlay.
 */
package fr.solnenor.ecole

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

class PousseBoardView(
    private val prog: Animatable<Float, AnimationVector1D>,
    private val stateKey: Long,
    private val scope: CoroutineScope,
    private val store: Store,
    private val kid: Kid,
    private val levels: List<Pousse.Level>,
    private val level: Pousse.Level,
    private val boardState: MutableState<List<PBall>>,
    private val movingState: MutableState<PMoving?>,
    private val hintState: MutableState<Pousse.Move?>,
    private val heldState: MutableState<Pair<Int, Int>?>,
    private val busyState: MutableState<Boolean>,
    private val wonState: MutableState<Boolean>,
    private val history: SnapshotStateList<List<PBall>>,
    private val noteState: MutableState<String?>,
    private val movesState: MutableIntState,
    private val levelIdState: MutableIntState
) {
    @Composable operator fun invoke(m: Modifier) {
        val board = boardState.value
        val moving = movingState.value
        // Reading the animation value during composition recomposes the board on each animation
        // frame.
        val p = prog.value
        val hint = hintState.value
        val held = heldState.value
        // Input is turned off while a move is running or once the level is won.
        val enabled = !busyState.value && !wonState.value

        // Remembered with no keys, so the same lambda is kept across recompositions; it only
        // stores the held cell.
        val onHold = remember { { pos: Pair<Int, Int>? -> heldState.value = pos } }
        // Rebuilt when the key, scope, animation, store, kid or level data change, so a launch
        // plays against the current level.
        val onLaunch = remember(stateKey, scope, prog, store, kid, levels, level) {
            { r: Int, c: Int, dir: Pousse.Dir ->
                pousseScreenPlay(stateKey, history, scope, busyState, wonState, noteState, hintState,
                    boardState, prog, store, kid, levels, level, movingState, movesState, levelIdState, r, c, dir)
            }
        }

        PousseBoard(
            balls = board,
            moving = moving,
            progress = p,
            hint = hint,
            held = held,
            enabled = enabled,
            modifier = m,
            onHold = onHold,
            onLaunch = onLaunch
        )
    }
}
