/*
 * Draws the deletion-confirming text in the palette's warning colour at 17 sp within a row.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.AtelierUiConfirmDeleteLabel() {
    Text("Oui, supprimer", color = Pal.warnLine, fontSize = 17.sp)
}
