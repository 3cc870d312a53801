/*
 * Button content that draws "Fermer" at 17 sp in bold, unlike AtelierCloseLabel, which uses the
 * default weight.
 */
package fr.solnenor.ecole

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val CardsCloseLabel: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) =
    { Text("Fermer", fontSize = 17.sp, fontWeight = FontWeight.Bold) }
