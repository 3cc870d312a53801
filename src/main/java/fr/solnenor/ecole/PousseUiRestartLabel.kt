/*
 * Supplies the restart label as a RowScope composable lambda.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object PousseUiRestartLabel {
    /**
     * invoke needs no composition to run; Text runs only when the returned lambda is composed.
     */
    fun invoke(): @Composable RowScope.() -> Unit = {
                                Text(
                                    text = "Recommencer",
                                    maxLines = 1
                                )
                            }
}
