/*
 * Ties flush to the current lifecycle owner. An observer calls flush on each ON_STOP. On dispose
 * the observer is removed and flush runs once more, so leaving the screen flushes even without a
 * stop event.
 */
package fr.solnenor.ecole

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Le cinéma appelle flush quand l'app passe en arrière-plan et quand l'écran disparaît. */
@Composable
private fun CineScreen(
    flush: () -> Unit,
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on lifecycle, so a new owner disposes the old observer, which flushes, and registers a
    // fresh one.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) flush()
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            flush()
        }
    }
}
