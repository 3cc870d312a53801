package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * At 18.sp and bold, it matches the style of IslesKeeperContinueLabel.
 */
internal val IslesPlaceLabel: @Composable RowScope.() -> Unit = {
    Text("Poser", fontSize = 18.sp, fontWeight = FontWeight.Bold)
}
