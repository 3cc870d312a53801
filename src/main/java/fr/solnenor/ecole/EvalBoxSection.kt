/*
 * Private column composable that passes its store, kid and content straight to EvalBox.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** La boîte aux évaluations. */
@Composable
private fun ColumnScope.EvalBoxSection(store: Store, kid: Kid, content: Content) {
    EvalBox(store, kid, content)
}
