/*
 * Provides the "Oui" label, the counterpart of CineNoLabel's "Non".
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * It uses the same 17sp as CineNoLabel, so both choices render at one size.
 */
internal val CineYesLabel: @Composable RowScope.() -> Unit = { Text("Oui", fontSize = 17.sp) }
