package fr.solnenor.ecole

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * "Fermer" button label in the smaller 16 sp size.
 */
val AtelierCloseLabel16: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) =
    { Text("Fermer", fontSize = 16.sp) }
