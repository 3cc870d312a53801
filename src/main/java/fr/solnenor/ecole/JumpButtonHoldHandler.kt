/*
 * Consumes the first touch, marks the button held and reports true, then reports false once no
 * pointer is pressed.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.handleJumpButtonHold(
    onHold: (Boolean) -> Unit,
    held: MutableState<Boolean>
) {
    val down = awaitFirstDown()
    down.consume()
    held.value = true
    onHold(true)
    while (true) {
        val event = awaitPointerEvent()
        // Any pressed pointer, not only the first one, keeps the hold active.
        val active = event.changes.any { it.pressed }
        if (!active) break
    }
    held.value = false
    onHold(false)
}
