package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Same as IslesSheetListenLabel; the surrogate pair must stay intact.
 */
internal val IslesCountListenLabel: @Composable RowScope.() -> Unit = {
    Text("\ud83d\udd0a \u00c9couter", fontSize = 15.sp)
}
