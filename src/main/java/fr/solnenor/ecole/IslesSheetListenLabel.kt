/*
 * Listen-button text at 15 sp as a RowScope lambda, identical to IslesCountListenLabel.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * The first two escapes form one UTF-16 surrogate pair and must stay adjacent.
 */
internal val IslesSheetListenLabel: @Composable RowScope.() -> Unit = {
    Text("\ud83d\udd0a \u00c9couter", fontSize = 15.sp)
}
