/*
 * Restart-button text at 17 sp as a RowScope lambda, one step above the 16 sp labels.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val IslesRestartLabel: @Composable RowScope.() -> Unit = {
    Text("Recommencer", fontSize = 17.sp)
}
