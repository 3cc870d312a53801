/*
 * Supplies a 16.sp label with a lock emoji, typed as RowScope content for a button-style slot.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val MathsParentLabel: @Composable RowScope.() -> Unit = {
    Text(text = "🔒 Parent", fontSize = 16.sp)
}
