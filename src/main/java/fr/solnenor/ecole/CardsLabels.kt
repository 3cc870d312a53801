/*
 * Holds one bold "Fermer" text lambda for RowScope slots, such as a button's content, and shares
 * it through a single object field.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private val CardsBoldCloseLabel: @Composable RowScope.() -> Unit = { Text("Fermer", fontSize = 17.sp, fontWeight = FontWeight.Bold) }

object CardsLabels {
    @JvmField
    val closeLabel: @Composable RowScope.() -> Unit = CardsBoldCloseLabel
}
