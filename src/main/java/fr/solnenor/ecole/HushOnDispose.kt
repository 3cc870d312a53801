package fr.solnenor.ecole

import androidx.compose.runtime.DisposableEffectResult

/** Calls hush when the effect is disposed. */
private class HushOnDispose(val hush: () -> Unit) : DisposableEffectResult {
    /**
     * Compose calls dispose when the effect leaves composition or its keys change.
     */
    override fun dispose() { hush() }
}
