/*
 * Releases the wrapped speaker when Compose disposes the owning effect.
 */
package fr.solnenor.ecole

import androidx.compose.runtime.DisposableEffectResult

class LangSpeakerDisposable(private val speaker: LangSpeaker) : DisposableEffectResult {
    override fun dispose() = speaker.release()
}
