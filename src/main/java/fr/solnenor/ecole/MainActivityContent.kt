/*
 * Renders content with LocalStore bound to the given store, and runs storeSyncEffect in a
 * coroutine tied to the composition.
 */
package fr.solnenor.ecole

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect

internal class MainActivityContent(store: Store) : @Composable () -> Unit {
    private val store: Store = store

    @Composable
    override fun invoke() {
        CompositionLocalProvider(LocalStore provides store, content = ComposableSingletonsMainActivityKt.getLambda1())
        // Keyed on store, so a new store restarts the sync, and leaving composition cancels it.
        LaunchedEffect(store) {
            storeSyncEffect(store)
        }
    }

}
