/*
 * Emits the 18 sp label "Recommencer"; callable only where a RowScope receiver is in scope.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ExtrasRestartButton() {
    Text("Recommencer", fontSize = 18.sp)
}
