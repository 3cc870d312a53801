/*
 * Stops the sound player when the menu's effect is disposed.
 */
package fr.solnenor.ecole

import androidx.compose.runtime.DisposableEffectResult

internal class SonsMenuDisposable(
    private val player: SonsPlayer
) : DisposableEffectResult {
    override fun dispose() {
        player.stop()
    }
}
