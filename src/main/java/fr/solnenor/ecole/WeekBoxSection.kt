/*
 * Renders WeekBox inside a column scope for the store and kid given at construction.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class WeekBoxSection(private val store: Store, private val kid: Kid) {

    @Composable
    fun ColumnScope.Show() {
        WeekBox(store, kid)
    }
}
