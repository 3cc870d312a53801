/*
 * Supplies a plain 16.sp text label whose RowScope receiver fits Row-based slots such as Material
 * 3 button content.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val MathsKeepGoingLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Continuer encore un peu", fontSize = 16.sp)
}
