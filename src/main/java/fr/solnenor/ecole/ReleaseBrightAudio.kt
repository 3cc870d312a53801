/*
 * Compose effect result whose dispose calls release on the wrapped BrightAudio.
 */
package fr.solnenor.ecole

import androidx.compose.runtime.DisposableEffectResult

class ReleaseBrightAudio(private val audio: BrightAudio) : DisposableEffectResult {
    override fun dispose() { audio.release() }
}
