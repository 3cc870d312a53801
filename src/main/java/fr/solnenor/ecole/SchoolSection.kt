/*
 * Captures the store, kid and content and forwards all three to SchoolBox when invoked within a
 * ColumnScope.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class SchoolSection(private val store: Store, private val kid: Kid, private val content: Content) {
    @Composable
    operator fun ColumnScope.invoke() {
        SchoolBox(store, kid, content)
    }
}
