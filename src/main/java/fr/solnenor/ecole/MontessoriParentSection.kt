/*
 * Holds one store and kid, and renders MontessoriParentBox with both; Content needs this section
 * and a ColumnScope receiver.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class MontessoriParentSection(
    private val store: Store,
    private val kid: Kid,
) {
    @Composable
    fun ColumnScope.Content() {
        MontessoriParentBox(store = store, kid = kid)
    }
}
