/*
 * Compose effect result whose dispose calls release on the wrapped LangSpeaker.
 */
package fr.solnenor.ecole

import androidx.compose.runtime.DisposableEffectResult

class ReleaseLangSpeaker(private val speaker: LangSpeaker) : DisposableEffectResult {
    override fun dispose() { speaker.release() }
}
