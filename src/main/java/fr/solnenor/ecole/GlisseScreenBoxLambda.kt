/*
 * Supplies the content lambda for a BoxWithConstraints on the Glisse sliding-puzzle screen and
 * arranges its two parts from the box's measured size. On each composition it builds a board view
 * and a side panel from the same held state holders, scope and level data. These include the move
 * count, history, note, hint, win flag and level id. Each part is then called with a Modifier that
 * sizes it for the chosen arrangement.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Board and side panel next to each other when the available box is wider
 *  than 1.1 times its height, stacked in a column otherwise. */
internal class GlisseScreenBoxLambda(
    private val layout: Glisse.Layout,
    private val exit: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    private val store: Store,
    private val kid: Kid,
    private val levels: List<Glisse.Level>,
    private val level: Glisse.Level,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val stateDelegate: androidx.compose.runtime.MutableLongState,
    private val hintDelegate: androidx.compose.runtime.MutableState<Glisse.Move?>,
    private val wonDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val history: androidx.compose.runtime.snapshots.SnapshotStateList<Long>,
    private val movesDelegate: androidx.compose.runtime.MutableIntState,
    private val noteDelegate: androidx.compose.runtime.MutableState<String?>,
    private val levelIdDelegate: androidx.compose.runtime.MutableIntState,
    private val solver: Glisse.Solver,
    private val roundDelegate: androidx.compose.runtime.MutableIntState,
    private val thinkingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val maxOpen: Int,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(boxWithConstraintsScope: BoxWithConstraintsScope) {
        // Both parts are built before the branch, so either arrangement places the same pair and
        // only the modifiers they receive differ.
        val boardView = glisseBoardView(
            layout = layout, exit = exit, store = store, kid = kid, levels = levels,
            level = level, scope = scope, stateDelegate = stateDelegate, hintDelegate = hintDelegate,
            wonDelegate = wonDelegate, history = history, movesDelegate = movesDelegate,
            noteDelegate = noteDelegate, levelIdDelegate = levelIdDelegate,
        )
        val side = glisseSide(
            level = level, levels = levels, kid = kid, wonDelegate = wonDelegate,
            levelIdDelegate = levelIdDelegate, movesDelegate = movesDelegate,
            noteDelegate = noteDelegate, history = history, scope = scope, solver = solver,
            stateDelegate = stateDelegate, hintDelegate = hintDelegate, roundDelegate = roundDelegate,
            thinkingDelegate = thinkingDelegate, maxOpen = maxOpen,
        )
        // The comparison is strict. With a height of 360dp the limit is 396dp, so a 400dp width
        // gives a row. A width of exactly 396dp gives a column.
        if (boxWithConstraintsScope.maxWidth > boxWithConstraintsScope.maxHeight * 1.1f) {
            // Wide box: board and side panel in one row.
            androidx.compose.foundation.layout.Row(
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(24.dp),
                verticalAlignment = androidx.compose.ui.Alignment.Top,
            ) {
                // Weights 1.3 and 1 split the row width left after the 24dp gap. The board box
                // gets about 57% of it. Because height constraints are matched first, a 300dp-high
                // board is about 335dp wide if that fits, and it is centred in the box.
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier.fillMaxHeight().weight(1.3f),
                    contentAlignment = androidx.compose.ui.Alignment.Center,
                ) { boardView(Modifier.aspectRatio(1.1166667f, matchHeightConstraintsFirst = true)) }
                // The side panel takes the remaining one share of the row width.
                side(Modifier.weight(1f))
            }
        } else {
            // Narrow box: board on top, side panel below at full width.
            androidx.compose.foundation.layout.Column(
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
                horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
            ) {
                // Weighted children are measured last, so this box gets whatever height the side
                // panel and the 12dp gap leave. The board is centred within it.
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = androidx.compose.ui.Alignment.Center,
                ) { boardView(Modifier.aspectRatio(1.1166667f, matchHeightConstraintsFirst = true)) }
                // The side panel's height comes from its own content, which is measured before the
                // board's weighted box.
                side(Modifier.fillMaxWidth())
            }
        }
    }
}
