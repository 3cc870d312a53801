/*
 * Renders ExportBox inside a column scope, passing along the store it holds.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class ExportBoxSection(private val store: Store) {

    @Composable
    fun ColumnScope.Show() {
        ExportBox(store)
    }
}
