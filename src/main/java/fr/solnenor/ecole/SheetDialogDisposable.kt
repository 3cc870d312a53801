/*
 * Disposal just runs the stop action passed in at construction.
 */
package fr.solnenor.ecole

import androidx.compose.runtime.DisposableEffectResult

private class SheetDialogDisposable(private val stop: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        stop()
    }
}
