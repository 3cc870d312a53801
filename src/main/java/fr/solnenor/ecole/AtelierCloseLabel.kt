/*
 * Button content that draws "Fermer" at 17 sp with the default color and weight.
 */
package fr.solnenor.ecole

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

val AtelierCloseLabel: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) =
    { Text("Fermer", fontSize = 17.sp) }
