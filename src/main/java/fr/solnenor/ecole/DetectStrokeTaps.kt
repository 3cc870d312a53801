/*
 * Records each short tap as a one-point stroke in the shared strokes list, but only while result
 * is still null.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/** Tap court → un point = un trait court. Verrouillé une fois validé. */
internal suspend fun PointerInputScope.detectStrokeTaps(
    strokes: SnapshotStateList<MutableList<Offset>>,
    result: MutableState<Int?>,
    tick: MutableIntState,
) {
    // Only onTap is handled, so long presses and double taps add nothing.
    detectTapGestures(
        onTap = { p ->
            if (result.value == null) {
                // tick is bumped as in the drag handler, so anything keyed on tick also sees
                // tapped strokes.
                strokes.add(mutableListOf(p)); tick.intValue++
            }
        }
    )
}
