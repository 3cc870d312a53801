/*
 * Disposal runs the stop action, then sets RewardHold's held flag false.
 */
package fr.solnenor.ecole

import androidx.compose.runtime.DisposableEffectResult

private class KeeperDialogDisposable(private val stop: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        stop()
        RewardHold.held.value = false
    }
}
