package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object PousseUiNextLevelLabel {
    /**
     * Same text as PontUiNextLevelLabel but a separate copy; editing one leaves the other unchanged.
     */
    fun invoke(): @Composable RowScope.() -> Unit = {
                            Text(
                                text = "Niveau d'après ▶"
                            )
                        }
}
