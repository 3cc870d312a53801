package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Same as IslesSheetLaterLabel; each copy must be changed on its own.
 */
internal val IslesSecondSpareLaterLabel: @Composable RowScope.() -> Unit = {
    Text("Plus tard", fontSize = 16.sp)
}
