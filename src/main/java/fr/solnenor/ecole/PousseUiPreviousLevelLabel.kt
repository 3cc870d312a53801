/*
 * Supplies the "previous level" label as a RowScope composable lambda; unlike the hint, restart
 * and undo labels, it sets no line limit.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object PousseUiPreviousLevelLabel {
    fun invoke(): @Composable RowScope.() -> Unit = {
                            Text(
                                text = "◀ Niveau d'avant"
                            )
                        }
}
