/*
 * Captures the store and kid and passes both to RewardsBox when invoked within a ColumnScope.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class RewardsSection(private val store: Store, private val kid: Kid) {
    @Composable
    operator fun ColumnScope.invoke() {
        RewardsBox(store, kid)
    }
}
