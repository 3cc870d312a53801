package fr.solnenor.ecole

import androidx.compose.runtime.DisposableEffectResult

/** À la sortie du dialogue, arrête la lecture en cours. */
class StopReview (private val stop: () -> Unit) : DisposableEffectResult {
    /**
     * stop runs on every dispose, with no check of playback state.
     */
    override fun dispose() { stop() }
}
