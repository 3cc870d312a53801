/*
 * Draws the clear-all text, taking size and colour from the surrounding text style.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.CodeClearAllLabel() {
    Text("Tout effacer")
}
