/*
 * Draws the text that leads back to the path list, at 17 sp, inside a row.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.BlocsUiBackLabel() {
    Text("Retour aux parcours", fontSize = 17.sp)
}
