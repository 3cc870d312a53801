package fr.solnenor.ecole

import androidx.compose.runtime.DisposableEffectResult

/** À la sortie de l'écran, arrête la lecture courante et relâche la tenue de récompense. */
class ReleaseRewardHold (private val stop: () -> Unit) : DisposableEffectResult{
    override fun dispose() {
        stop()
        // Set false every time, once stop has returned, whatever the hold was.
        RewardHold.held.value = false
    }

}
