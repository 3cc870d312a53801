/*
 * Shows "Trop dur ? Une autre grille" with no explicit size, so it inherits the ambient style.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.GamesMoreGridButton() {
    Text("Trop dur ? Une autre grille")
}
