/*
 * Button content that draws "Supprimer" at 16 sp, colored with Pal.soft instead of the default.
 */
package fr.solnenor.ecole

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

val AtelierDeleteLabel: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) =
    { Text("Supprimer", fontSize = 16.sp, color = Pal.soft) }
