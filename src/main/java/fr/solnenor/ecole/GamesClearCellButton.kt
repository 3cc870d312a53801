/*
 * Shows "Effacer la case" in the ambient text style, for use inside a Row.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.GamesClearCellButton() {
    Text("Effacer la case")
}
