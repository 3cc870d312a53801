/*
 * Holds a store, a kid and a content value, and renders SchoolBox with all three inside a column
 * scope.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class SchoolBoxSection(
    private val store: Store,
    private val kid: Kid,
    private val content: Content
) {
    @Composable
    fun ColumnScope.Show() {
        SchoolBox(store, kid, content)
    }
}
