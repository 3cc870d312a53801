package fr.solnenor.ecole

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Appui = commence à verser (si l'exercice n'est pas fini). Relâchement = termine le versage. */
suspend fun PressGestureScope.pourPress(
    r: PourRound, fb: Feedback,
    done: MutableState<Boolean>, msg: MutableState<String>,
    @Suppress("UNUSED_PARAMETER") offset: Offset,
) {
    if (!done.value) { r.pouring = true; msg.value = ""; fb.tick() }
    // The return value is ignored, so a cancelled press and a real release both continue below.
    tryAwaitRelease()
    // Runs only while the round is still pouring, so a press on a finished exercise does not
    // release anything.
    if (r.pouring) pourGameRelease(r, fb, done, msg)
}
