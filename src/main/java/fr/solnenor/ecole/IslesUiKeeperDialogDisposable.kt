package fr.solnenor.ecole

import androidx.compose.runtime.DisposableEffectResult

/** Runs [stop] when the keeper dialog leaves the composition. */
class IslesUiKeeperDialogDisposable(
    private val stop: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // Runs before the hold is cleared, so if it throws, the hold stays set.
        stop()
        // Release the reward hold once the dialog is gone.
        RewardHold.held.value = false
    }
}
