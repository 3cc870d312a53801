/*
 * Holds the store and renders KeepInAppBox with it when invoked within a ColumnScope.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class KeepInAppSection(private val store: Store) {
    @Composable
    operator fun ColumnScope.invoke() {
        KeepInAppBox(store)
    }
}
