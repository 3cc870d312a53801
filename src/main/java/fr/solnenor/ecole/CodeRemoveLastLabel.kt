/*
 * Draws the remove-last text with no size set, unlike most sibling labels here.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.CodeRemoveLastLabel() {
    Text("Retirer le dernier")
}
