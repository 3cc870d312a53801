/*
 * Emits a speaker-emoji label at 15 sp without a weight override, for use inside a Row.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.IslesListenButton() {
    Text("🔊 Écouter", fontSize = 15.sp)
}
