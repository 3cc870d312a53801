package fr.solnenor.ecole

import androidx.compose.runtime.DisposableEffectResult

/**
 * Releases the [DictationPlayer] when the enclosing `DisposableEffect`
 * leaves the composition.
 */
class DictationPlayerDisposable(
    private val player: fr.solnenor.ecole.DictationPlayer,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() { player.release() }
}
