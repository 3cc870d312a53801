/*
 * Stops the sound player and resets the shared RewardHold.held flag to false when the game
 * screen's effect is disposed.
 */
package fr.solnenor.ecole

import androidx.compose.runtime.DisposableEffectResult

internal class GameScreenDisposable(
    private val player: SonsPlayer
) : DisposableEffectResult {
    override fun dispose() {
        player.stop()
        RewardHold.held.value = false
    }
}
