/*
 * Holds one store and kid, and renders IslesParentBox with both when Content is called inside a
 * ColumnScope.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class IslesParentSection(
    private val store: Store,
    private val kid: Kid,
) {
    @Composable
    fun ColumnScope.Content() {
        IslesParentBox(store = store, kid = kid)
    }
}
