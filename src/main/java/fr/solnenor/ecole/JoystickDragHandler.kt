/*
 * Runs one joystick drag in a pointer-input scope: the first press and each later move of that
 * same pointer set the knob offset and report a normalized direction through applyJoystickKnob,
 * while release recenters the knob and reports zero.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.handleJoystickDrag(
    radius: Float,
    onMove: (Float, Float) -> Unit,
    knob: MutableState<Offset>
) {
    val down = awaitFirstDown()
    // The center is read once at the first press, so a size change during the drag does not move
    // it.
    val center = Offset(size.width / 2f, size.height / 2f)
    applyJoystickKnob(center, radius, onMove, knob, down.position)
    while (true) {
        val event = awaitPointerEvent()
        // The drag ends if the original pointer no longer appears in the event.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        applyJoystickKnob(center, radius, onMove, knob, change.position)
        change.consume()
    }
    knob.value = Offset.Zero
    onMove(0f, 0f)
}

// Clamps the knob offset to the joystick radius and reports it normalized, with y pointing up.
private fun applyJoystickKnob(
    center: Offset,
    radius: Float,
    onMove: (Float, Float) -> Unit,
    knob: MutableState<Offset>,
    position: Offset
) {
    val raw = position - center
    val dist = raw.getDistance()
    // Example: radius 50 and raw (60, 80) give distance 100, so raw is scaled by 0.5 to (30, 40),
    // which is reported as (0.6, -0.8).
    val clamped = if (dist > radius) raw * (radius / dist) else raw
    knob.value = clamped
    onMove(clamped.x / radius, -clamped.y / radius)
}
