/*
 * Draws the same "Fermer" text at 17 sp as AtelierCloseLabel, with default color and weight.
 */
package fr.solnenor.ecole

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

val AtelierCloseLabelAlt: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) =
    { Text("Fermer", fontSize = 17.sp) }
