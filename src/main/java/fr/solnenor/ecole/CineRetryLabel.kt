/*
 * Provides the extra-bold "Réessayer" label for row-scoped content slots.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * With no fontSize set, the size comes from the surrounding text style, and CineRetryLabelCopy
 * carries the same wording.
 */
internal val CineRetryLabel: @Composable RowScope.() -> Unit = { Text("Réessayer", fontWeight = FontWeight.ExtraBold) }
