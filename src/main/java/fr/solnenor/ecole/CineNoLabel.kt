/*
 * Provides the plain "Non" label for row-scoped content slots, such as a button body.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Its 17sp size matches the "Oui" label in CineYesLabel.
 */
internal val CineNoLabel: @Composable RowScope.() -> Unit = { Text("Non", fontSize = 17.sp) }
