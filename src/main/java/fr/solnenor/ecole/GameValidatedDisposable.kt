/*
 * Disposal clears the game's onValidated callback so it stops calling back.
 */
package fr.solnenor.ecole

import androidx.compose.runtime.DisposableEffectResult

private class GameValidatedDisposable(private val game: IsleGame) : DisposableEffectResult {
    override fun dispose() {
        game.onValidated = null
    }
}
