/*
 * Holds the store and renders ExportBox with it when invoked within a ColumnScope.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class ExportSection(private val store: Store) {
    @Composable
    operator fun ColumnScope.invoke() {
        ExportBox(store)
    }
}
