/*
 * Holds one store and kid, and renders EcoParentBox with both when Content is called inside a
 * ColumnScope.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class EcoParentSection(
    private val store: Store,
    private val kid: Kid,
) {
    @Composable
    fun ColumnScope.Content() {
        EcoParentBox(store = store, kid = kid)
    }
}
