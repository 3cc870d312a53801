/*
 * Draws a speaker emoji followed by the listen text as one 18 sp string.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.CoachListenLabel() {
    Text("🔊 Écouter", fontSize = 18.sp)
}
