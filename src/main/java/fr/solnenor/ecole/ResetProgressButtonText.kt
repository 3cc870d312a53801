/*
 * Renders a Text inside a RowScope that appends the kid's ofName to a fixed French reset-progress
 * phrase.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class ResetProgressButtonText(private val kid: Kid) {
    @Composable
    operator fun RowScope.invoke() {
        Text(text = "Remettre à zéro la progression ${kid.ofName}")
    }
}
