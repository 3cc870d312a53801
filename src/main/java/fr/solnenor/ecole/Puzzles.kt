/*
 * Forwards every pointer gesture in this scope to tangramGestureBody, passing the same arguments
 * each time.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputScope

// Handles the tangram drag input, one gesture at a time.
suspend fun PointerInputScope.tangramGestures(
    states: List<TanState>,
    feedback: Feedback,
    targets: List<TanPiece>,
    later: (Long) -> Unit,
    ox: Float,
    u: Float,
    oy: Float,
    ver: MutableIntState
) {
    // awaitEachGesture reruns the block for each new gesture once all pointers lift, so this call
    // stays suspended until its coroutine is cancelled.
    awaitEachGesture {
        tangramGestureBody(states, feedback, targets, later, ox, u, oy, ver)
    }
}
