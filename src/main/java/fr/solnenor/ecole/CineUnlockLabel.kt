/*
 * Label for the unlock action with its star price. As a RowScope extension it can only be called
 * inside Row-scoped content.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.CineUnlockLabel(unlockPrice: Int) {
    Text(
        "Débloquer · $unlockPrice ★",
        fontSize = 17.sp,
        fontWeight = FontWeight.ExtraBold,
    )
}
