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
        // Once the round is done, a press starts no new pour but still waits for release.
        if (!done.value) {
            r.pouring = true
            msg.value = ""
            fb.tick()
        }
        // Release and cancellation both return here; the result is ignored, so either one ends the
        // pour.
        scope.tryAwaitRelease()
        if (r.pouring) pourGameRelease(r, fb, done, msg)
    }
}
