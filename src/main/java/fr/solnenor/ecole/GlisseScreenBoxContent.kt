/*
 * Lays out the Glisse screen inside a BoxWithConstraints, picking a side-by-side or a stacked
 * arrangement by comparing the available width with the height. Both branches pass the same shared
 * states (position, hint, win flag, history, move count, note, level id) to GlisseBoardView and
 * GlisseSide. A move on the board and an action in the panel therefore read and write the same
 * values. Only GlisseSide also receives the solver, round, thinking flag and maxOpen.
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Le contenu du BoxWithConstraints de [GlisseScreen] : le plateau et le
 * panneau côte à côte sur un écran large, l'un sous l'autre sinon.
 */
class GlisseScreenBoxContent(
    private val layout: Glisse.Layout?,
    private val exit: Animatable<Float, AnimationVector1D>,
    private val store: Store,
    private val kid: Kid,
    private val levels: List<Glisse.Level>,
    private val level: Glisse.Level,
    private val scope: CoroutineScope,
    private val state: MutableLongState,
    private val hint: MutableState<Glisse.Move?>,
    private val won: MutableState<Boolean>,
    private val history: SnapshotStateList<Long>,
    private val moves: MutableIntState,
    private val note: MutableState<String>,
    private val levelId: MutableIntState,
    private val solver: Glisse.Solver,
    private val round: MutableIntState,
    private val thinking: MutableState<Boolean>,
    private val maxOpen: Int,
) {
    /**
     * Being an extension on BoxWithConstraintsScope, Content can only be called inside a
     * BoxWithConstraints block, and it reruns when the constraints change, which can switch the
     * arrangement.
     */
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // A 1.1 margin keeps near-square screens stacked: 800×600 dp gives 800 > 660, so side by
        // side; 600×600 dp gives 600 > 660 false, so stacked.
        if (maxWidth > maxHeight * 1.1f) {
            // Écran large : à gauche le plateau, à droite le panneau.
            Row(
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // With weights 1.3 and 1, the board box gets 1.3/2.3, about 57%, of the row width
                // left after the 24 dp gap.
                Box(Modifier.fillMaxHeight().weight(1.3f), contentAlignment = Alignment.Center) {
                    // matchHeightConstraintsFirst sizes the board from the available height first
                    // and keeps it slightly wider than tall at 6.7:6, and the Box centres it in
                    // any leftover space.
                    GlisseBoardView(layout, exit, store, kid, levels, level, scope,
                        state, hint, won, history, moves, note, levelId,
                        Modifier.aspectRatio(6.7f / 6f, matchHeightConstraintsFirst = true))
                }
                GlisseSide(level, levels, kid, won, levelId, moves, note, history, scope,
                    solver, state, hint, round, thinking, maxOpen,
                    Modifier.weight(1f))
            }
        } else {
                // Téléphone : plateau en haut, panneau en dessous. Le plateau
                // prend la place que le panneau laisse.
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // In a Column, children without weight are measured first, so the panel takes
                    // its natural height and this box gets whatever height remains.
                    Box(
                        Modifier.weight(1f).fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        GlisseBoardView(
                            layout, exit, store, kid, levels, level, scope,
                            state, hint, won, history, moves, note, levelId,
                            Modifier.aspectRatio(6.7f / 6f, matchHeightConstraintsFirst = true),
                        )
                    }
                    // Has no weight, so it keeps its natural height and spans the full width under
                    // the board.
                    GlisseSide(
                        level, levels, kid, won, levelId, moves, note,
                        history, scope, solver, state, hint, round, thinking,
                        maxOpen, Modifier.fillMaxWidth(),
                    )
                }
        }
    }
}
