/*
 * Supplies a fixed "next level" label as a RowScope composable lambda, the shape of a Material 3
 * button's content slot.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object PontUiNextLevelLabel {
    fun invoke(): @Composable RowScope.() -> Unit = {
                        Text(
                            text = "Niveau d'après ▶"
                        )
                    }
}
