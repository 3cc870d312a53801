/*
 * Releases the held BrightAudio once Compose disposes the effect returning this result.
 */
package fr.solnenor.ecole

import androidx.compose.runtime.DisposableEffectResult

internal class BrightAudioDisposableEffect(private val audio: BrightAudio) : DisposableEffectResult {
    override fun dispose() {
        audio.release()
    }

}
