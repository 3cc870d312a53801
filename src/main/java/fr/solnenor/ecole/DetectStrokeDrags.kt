/*
 * Turns drag gestures into freehand strokes: each drag start opens a new point list in strokes and
 * each move appends to the last one. Input is ignored once result holds a value.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/** Glisser → trace des traits (un trait = un glisser). Verrouillé une fois validé. */
internal suspend fun PointerInputScope.detectStrokeDrags(
    strokes: SnapshotStateList<MutableList<Offset>>,
    result: MutableState<Int?>,
    tick: MutableIntState,
) {
    // Because onDragStart adds the list first, the onDrag calls of that drag extend the same
    // stroke.
    detectDragGestures(
        onDragStart = { p ->
            if (result.value == null) strokes.add(mutableListOf(p))
        },
        onDrag = { c, _ ->
            if (result.value == null) {
                // lastOrNull avoids a crash if a move arrives with no stroke yet recorded.
                strokes.lastOrNull()?.add(c.position)
                // Appending to the inner MutableList is not observed by the SnapshotStateList, so
                // bumping tick is what signals readers to redraw.
                tick.intValue++
            }
        },
    )
}
