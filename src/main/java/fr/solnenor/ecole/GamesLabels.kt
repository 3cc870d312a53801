/*
 * Holds two fixed French captions for game screens in the same slot-shaped lambda form, with no
 * size or weight set, so both take the surrounding text style.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object GamesLabels {
    internal val clearCellLabel: @Composable RowScope.() -> Unit = {
        Text("Effacer la case")
    }
    internal val anotherGridLabel: @Composable RowScope.() -> Unit = {
        Text("Trop dur ? Une autre grille")
    }
}
