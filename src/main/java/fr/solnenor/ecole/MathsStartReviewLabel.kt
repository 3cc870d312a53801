/*
 * Supplies the heaviest maths label: 17.sp with FontWeight.Black, so it is larger and bolder than
 * the plain 16.sp labels.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val MathsStartReviewLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Y aller", fontSize = 17.sp, fontWeight = FontWeight.Black)
}
