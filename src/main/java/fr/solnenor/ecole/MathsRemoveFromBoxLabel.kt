/*
 * Supplies a plain 16.sp text label, the same size as the keep-going and parent labels.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val MathsRemoveFromBoxLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Retirer", fontSize = 16.sp)
}
