/*
 * Emits the label "Poser" at 18 sp in bold weight; as a RowScope extension it must be called
 * inside a Row.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.IslesPlaceButton() {
    Text("Poser", fontSize = 18.sp, fontWeight = FontWeight.Bold)
}
