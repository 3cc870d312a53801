/*
 * Emits the 16 sp label "Recommencer les îles"; callable only where a RowScope receiver is
 * available.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.IslesRestartIslesButton() {
    Text("Recommencer les îles", fontSize = 16.sp)
}
