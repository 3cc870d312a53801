/*
 * Supplies a bold label with no fontSize argument, so Text takes its size from the current text
 * style.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val MathsUnlockForTodayLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Ouvrir tout pour aujourd'hui", fontWeight = FontWeight.Bold)
}
