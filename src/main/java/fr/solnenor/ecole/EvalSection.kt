/*
 * Captures the store, kid and content at construction and forwards them to EvalBox when invoked
 * within a ColumnScope.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class EvalSection(private val store: Store, private val kid: Kid, private val content: Content) {
    @Composable
    operator fun ColumnScope.invoke() {
        EvalBox(store, kid, content)
    }
}
