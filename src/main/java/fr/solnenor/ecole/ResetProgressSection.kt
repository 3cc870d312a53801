/*
 * Inside a row, shows the French reset-progress wording followed by a space and then the kid's
 * ofName.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ResetProgressSection(private val kid: Kid) {
    @Composable
    fun RowScope.Show() {
        Text("Remettre à zéro la progression " + kid.ofName)
    }
}
