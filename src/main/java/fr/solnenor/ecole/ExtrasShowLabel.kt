/*
 * Draws a light-bulb emoji with the show-me text at 18 sp inside a row.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.ExtrasShowLabel() {
    Text("💡 Montre-moi", fontSize = 18.sp)
}
