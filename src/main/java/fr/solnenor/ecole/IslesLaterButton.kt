/*
 * Emits the 16 sp label "Plus tard", callable only from within a Row's content lambda.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.IslesLaterButton() {
    Text("Plus tard", fontSize = 16.sp)
}
