package fr.solnenor.ecole

import androidx.compose.runtime.DisposableEffectResult

/** Libère le lecteur quand l'effet quitte la composition. */
class ReaderReleaseResult(private val reader: Reader) : DisposableEffectResult {
    /**
     * Called when the effect leaves composition or its keys change.
     */
    override fun dispose() { reader.release() }
}
