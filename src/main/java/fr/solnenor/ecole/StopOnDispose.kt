package fr.solnenor.ecole

import androidx.compose.runtime.DisposableEffectResult

/** Appelle [stop] quand l'effet est retiré. */
internal class StopOnDispose(
    private val stop: () -> Unit,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change, so stop runs then.
     */
    override fun dispose() = stop()
}
