/*
 * Supplies a speaker-icon label at 22.sp, larger than the 16.sp text labels in this package.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val MathsReadQuestionLabel: @Composable RowScope.() -> Unit = {
    Text(text = "🔊", fontSize = 22.sp)
}
