package fr.solnenor.ecole

import androidx.compose.runtime.DisposableEffectResult

/** Runs [stop] when the count dialog leaves the composition. */
class IslesUiCountDialogDisposable(
    private val stop: () -> Unit,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves the composition or its keys change.
     */
    override fun dispose() = stop()
}
