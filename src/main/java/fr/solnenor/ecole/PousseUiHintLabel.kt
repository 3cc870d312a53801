/*
 * Supplies the hint label, with its emoji, as a RowScope composable lambda.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object PousseUiHintLabel {
    fun invoke(): @Composable RowScope.() -> Unit = {
                                Text(
                                    text = "💡 Astuce",
                                    maxLines = 1
                                )
                            }
}
