/*
 * Draws a speaker emoji and the replay-the-story text at 18 sp, the only bold label among these
 * files.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.ExtrasListenLabel() {
    Text("🔊 Réécouter l'histoire", fontSize = 18.sp,
        fontWeight = FontWeight.Bold)
}
