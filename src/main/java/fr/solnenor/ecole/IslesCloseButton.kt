/*
 * Emits the 16 sp label "Fermer"; the RowScope receiver limits calls to a Row's content.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.IslesCloseButton() {
    Text("Fermer", fontSize = 16.sp)
}
