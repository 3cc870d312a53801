/*
 * Shows, inside a row, a French label for resetting progress, ending with the kid's ofName.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ResetProgressLabel(private val kid: Kid) {
    @Composable
    fun RowScope.Content() {
        Text("Remettre à zéro la progression ${kid.ofName}")
    }
}
