package fr.solnenor.ecole

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Touches the clock with the store's current time on every pointer event, seen in the initial pass. */
private suspend fun AwaitPointerEventScope.touchLoop(clock: MathClock, store: Store) {
    // Waits for a first event, so the clock is never touched before input.
    awaitPointerEvent(PointerEventPass.Initial)
    while (true) {
        clock.touch(store.now())
        awaitPointerEvent(PointerEventPass.Initial)
    }
}
