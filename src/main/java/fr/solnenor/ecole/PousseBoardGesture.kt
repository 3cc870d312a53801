/*
 * Turns one press-and-drag on a board seven cells wide into a hold and possibly a launch. The
 * pressed cell must hold a ball, and the hold callback marks that cell while the finger stays
 * down. A drag longer than the threshold clears the hold and fires the launch once; otherwise the
 * hold is cleared when the finger lifts.
 */
package fr.solnenor.ecole

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs

/** Per-cell gesture for Pousse : pressing a ball holds it (released without a long enough drag -> cancel) ;
 *  dragging past [threshold] launches it in the dominant drag direction. */
suspend fun AwaitPointerEventScope.handlePousseBoardGesture(
    threshold: Float,
    latestEnabled: State<Boolean>,
    latestBoard: State<List<PBall>>,
    latestHold: State<(Pair<Int, Int>?) -> Unit>,
    latestLaunch: State<(Int, Int, Pousse.Dir) -> Unit>
) {
    val down = awaitFirstDown()
    // Cells are square, so the row uses the same width-based size; width 700 gives cell 100, and a
    // press at (250, 430) maps to row 4, column 2.
    val cell = size.width / 7f
    val r0 = (down.position.y / cell).toInt()
    val c0 = (down.position.x / cell).toInt()
    if (!latestEnabled.value) return
    if (latestBoard.value.none { it.r == r0 && it.c == c0 }) return
    latestHold.value(r0 to c0)
    var acc = Offset.Zero
    var launched = false
    while (true) {
        val ev = awaitPointerEvent()
        // Only the pointer that started the gesture is tracked, and the loop ends when it lifts or
        // disappears.
        val ch = ev.changes.firstOrNull { it.id == down.id }
        if (ch == null || !ch.pressed) break
        acc += ch.positionChange()
        ch.consume()
        if (acc.getDistance() > threshold) {
            // Equal horizontal and vertical travel counts as vertical; an accumulated drag of (30,
            // -10) launches RIGHT.
            val dir = if (abs(acc.x) > abs(acc.y)) if (acc.x > 0) Pousse.Dir.RIGHT else Pousse.Dir.LEFT
                      else if (acc.y > 0) Pousse.Dir.DOWN else Pousse.Dir.UP
            latestHold.value(null); latestLaunch.value(r0, c0, dir); launched = true; break
        }
    }
    // A release before the threshold clears the hold without launching.
    if (!launched) latestHold.value(null)
}
