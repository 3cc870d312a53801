/*
 * Emits a single 18 sp text label reading "Effacer", usable only within a Row's content.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ExtrasClearButton() {
    Text("Effacer", fontSize = 18.sp)
}
