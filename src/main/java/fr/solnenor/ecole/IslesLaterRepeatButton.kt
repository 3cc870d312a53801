/*
 * Emits "Plus tard" at 16 sp, the same text and size as IslesLaterButton, inside a Row.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.IslesLaterRepeatButton() {
    Text("Plus tard", fontSize = 16.sp)
}
