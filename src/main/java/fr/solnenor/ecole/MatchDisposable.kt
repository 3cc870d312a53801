package fr.solnenor.ecole

import androidx.compose.runtime.DisposableEffectResult

/** Résultat de DisposableEffect : appelle [hush] à la sortie. */
class MatchDisposable(private val hush: () -> Unit) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() = hush()
}
