package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Same text and size as IslesUiLambda10, 12 and 15; editing one leaves the others unchanged.
 */
internal val IslesUiLambda2: @Composable RowScope.() -> Unit = {
    Text("Plus tard", fontSize = 16.sp)
}
