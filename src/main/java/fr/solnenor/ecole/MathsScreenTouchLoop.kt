package fr.solnenor.ecole

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Reports every pointer event, seen in the initial pass, to [clock] with the store's current time.
 */
internal suspend fun AwaitPointerEventScope.touchLoop(clock: MathClock, store: Store) {
    // The Initial pass sees each event before child elements can consume it, so taps on buttons
    // still count.
    awaitPointerEvent(PointerEventPass.Initial)
    while (true) {
        // The time comes from the store, not from the event.
        clock.touch(store.now())
        awaitPointerEvent(PointerEventPass.Initial)
    }
}
