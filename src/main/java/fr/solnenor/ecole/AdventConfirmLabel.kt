/*
 * Button content that draws the "D'accord" confirmation text at 17 sp inside a RowScope slot.
 */
package fr.solnenor.ecole

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

val AdventConfirmLabel: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) =
    { Text("D'accord", fontSize = 17.sp) }
