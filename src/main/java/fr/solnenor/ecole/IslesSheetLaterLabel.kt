package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Same text and size as IslesCountLaterLabel, IslesSpareLaterLabel and IslesSecondSpareLaterLabel; editing one leaves the others unchanged.
 */
internal val IslesSheetLaterLabel: @Composable RowScope.() -> Unit = {
    Text("Plus tard", fontSize = 16.sp)
}
