package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Same wording as CineRetryLabel; change both together to keep retries consistent.
 */
internal val CineRetryLabelCopy: @Composable RowScope.() -> Unit = { Text("Réessayer", fontWeight = FontWeight.ExtraBold) }
