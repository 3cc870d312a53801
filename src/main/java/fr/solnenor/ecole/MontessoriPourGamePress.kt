/*
 * Turns one press into one pour. Unless the round is done, the press starts pouring and clears the
 * message. The release is then judged by pourGameRelease. The msg and done states are shared
 * between the two steps.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class MontessoriPourGamePress(
    private val r: PourRound,
    private val fb: Feedback,
    private val done: MutableState<Boolean>,
    private val msg: MutableState<String>,
) {
    suspend operator fun invoke(scope: PressGestureScope, offset: Offset) {
        if (!done.value) {
            r.pouring = true
            msg.value = ""
            fb.tick()
        }
        // Suspends until the finger lifts or the gesture is cancelled. The result is ignored, so
        // both cases end the pour.
        scope.tryAwaitRelease()
        // The pour is judged only if r.pouring is still set once the press ends.
        if (r.pouring) pourGameRelease(r, fb, done, msg)
    }
}

/** Fin d'un versage : juste → réussi ; trop versé → on vide après une pause ; trop peu → on peut reverser. */
suspend fun pourGameRelease(r: PourRound, fb: Feedback, done: MutableState<Boolean>, msg: MutableState<String>) {
    when (r.release()) {
        1 -> { done.value = true; msg.value = "Juste ce qu'il faut !"; fb.ok() }
        -1 -> { msg.value = "Ça déborde ! On vide et on recommence."; fb.error(); pourDelay(r) }
        else -> { msg.value = "Encore un peu…"; fb.tick() }
    }
}
