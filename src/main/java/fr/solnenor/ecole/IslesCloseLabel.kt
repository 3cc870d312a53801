/*
 * Row-scoped close-button text at 16 sp, passed as content where a RowScope lambda fits.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val IslesCloseLabel: @Composable RowScope.() -> Unit = {
    Text("Fermer", fontSize = 16.sp)
}
