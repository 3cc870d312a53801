/*
 * Draws the exclamatory "Encore !" text at 18 sp inside a row, keeping the default colour.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.CoachEncoreLabel() {
    Text("Encore !", fontSize = 18.sp)
}
