/*
 * Emits one bold 17 sp text label with a speaker emoji; the RowScope receiver restricts calls to
 * Row content.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ExtrasListenButton() {
    Text("🔊 Écouter", fontSize = 17.sp, fontWeight = FontWeight.Bold)
}
