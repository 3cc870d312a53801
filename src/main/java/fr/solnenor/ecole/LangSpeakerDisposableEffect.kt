/*
 * Releases the held LangSpeaker once Compose disposes the effect returning this result.
 */
package fr.solnenor.ecole

import androidx.compose.runtime.DisposableEffectResult

internal class LangSpeakerDisposableEffect(private val speaker: LangSpeaker) : DisposableEffectResult {
    override fun dispose() {
        speaker.release()
    }

}
