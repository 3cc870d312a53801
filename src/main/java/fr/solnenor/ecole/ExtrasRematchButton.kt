/*
 * Draws the 18 sp label "Revanche !"; being a RowScope extension, it can be called only inside a
 * Row.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ExtrasRematchButton() {
    Text("Revanche !", fontSize = 18.sp)
}
