/*
 * Button content that draws "Oui, supprimer" at 17 sp, colored with Pal.warnLine instead of the
 * default.
 */
package fr.solnenor.ecole

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

val AtelierConfirmDeleteLabel: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) =
    { Text("Oui, supprimer", fontSize = 17.sp, color = Pal.warnLine) }
