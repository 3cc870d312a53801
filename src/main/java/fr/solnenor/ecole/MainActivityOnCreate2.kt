/*
 * Provides the store to YoozApp through LocalStore, then runs its init and image cache warmup in a
 * coroutine tied to that store.
 */
package fr.solnenor.ecole

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect

internal class MainActivityOnCreate2(
    private val store: Store,
) {
    @Composable
    fun invoke() {
        CompositionLocalProvider(
            LocalStore provides store
        ) { YoozApp() }
        // Restarts whenever a different store instance is provided
        LaunchedEffect(store) {
            // Both calls run in order in one coroutine, so warmupImageCache starts only after init
            // returns.
            store.init()
            store.warmupImageCache()
        }
    }
}
