/*
 * Holds one store and kid, and renders SonsParentBox with both when Content is called inside a
 * ColumnScope.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class SonsParentSection(
    private val store: Store,
    private val kid: Kid,
) {
    @Composable
    fun ColumnScope.Content() {
        SonsParentBox(store = store, kid = kid)
    }
}
