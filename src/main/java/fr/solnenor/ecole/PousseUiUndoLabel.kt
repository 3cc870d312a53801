/*
 * Supplies the undo label as a RowScope composable lambda, held to one line so a narrow row clips
 * it instead of wrapping.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object PousseUiUndoLabel {
    fun invoke(): @Composable RowScope.() -> Unit = {
                                Text(
                                    text = "↩ Annuler",
                                    maxLines = 1
                                )
                            }
}
