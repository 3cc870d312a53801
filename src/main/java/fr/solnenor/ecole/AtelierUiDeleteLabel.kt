/*
 * Draws the delete text at 16 sp in Pal.soft, quieter than the warning-coloured confirmation
 * label.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.AtelierUiDeleteLabel() {
    Text("Supprimer", color = Pal.soft, fontSize = 16.sp)
}
