package fr.solnenor.ecole

import androidx.compose.runtime.DisposableEffectResult

/** Fermeture de la boîte : on appelle [stop]. */
private class ChoiceDialogDisposable(private val stop: () -> Unit) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() = stop()
}
