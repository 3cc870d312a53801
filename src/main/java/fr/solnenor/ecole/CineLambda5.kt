package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Same wording as cineLambda-4; change both together to keep retries consistent.
 */
internal val `cineLambda-5`: @Composable RowScope.() -> Unit = { Text("Réessayer", fontWeight = FontWeight.ExtraBold) }
