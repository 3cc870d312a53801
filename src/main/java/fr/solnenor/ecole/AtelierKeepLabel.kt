/*
 * Button content that draws "Non, je le garde" at 17 sp with the default color.
 */
package fr.solnenor.ecole

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

val AtelierKeepLabel: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) =
    { Text("Non, je le garde", fontSize = 17.sp) }
