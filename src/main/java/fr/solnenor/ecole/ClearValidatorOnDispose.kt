/*
 * On effect disposal, detaches the game's validation callback by setting onValidated to null.
 */
package fr.solnenor.ecole

import androidx.compose.runtime.DisposableEffectResult

class ClearValidatorOnDispose (private val game: IsleGame) : DisposableEffectResult {
    override fun dispose() {
        game.onValidated = null
    }
}
