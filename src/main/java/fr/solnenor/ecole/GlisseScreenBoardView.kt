/*
 * Draws the level's board with GlisseBoard from the current position, hint, win flag and exit
 * animation, and routes each finished drag to glisseScreenPlay. The mutable holders go straight
 * through, so the board redraws as that call changes them.
 */
package fr.solnenor.ecole

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

// Vue « plateau » de GlisseScreen : dessine le plateau et joue le coup glissé.
@Composable
internal fun GlisseScreenBoardView(
    m: Modifier,
    layout: Glisse.Layout,
    exit: Animatable<Float, AnimationVector1D>,
    store: Store,
    kid: Kid,
    levels: List<Glisse.Level>,
    level: Glisse.Level,
    scope: CoroutineScope,
    state: MutableLongState,
    hint: MutableState<Glisse.Move?>,
    won: MutableState<Boolean>,
    history: SnapshotStateList<Long>,
    moves: MutableIntState,
    note: MutableState<String?>,
    levelId: MutableIntState,
) {
    // The lambda is rebuilt only when a listed key changes. The state holders are captured as the
    // instances given at that time.
    val onMove = remember(layout, store, kid, levels, level, scope, exit) {
        { id: Int, steps: Int ->
            glisseScreenPlay(layout, history, store, kid, levels, level, scope, won, state, moves, hint, note, levelId, exit, id, steps)
        }
    }
    // Reading the values here makes the board recompose on each change. Dragging is enabled only
    // until the level is won.
    GlisseBoard(layout, state.longValue, hint.value, !won.value, exit.value, m, onMove)
}
