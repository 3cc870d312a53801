/*
 * Supplies the plain 16.sp restart-the-isles button label, composed in a RowScope like the other
 * labels.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val IslesRestartIslesLabel: @Composable RowScope.() -> Unit = {
    Text("Recommencer les \u00eeles", fontSize = 16.sp)
}
