/*
 * Supplies a cancel label at a fixed 16 sp size as a RowScope composable lambda;
 * RoomUiCancelLabelCopy holds identical code.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object RoomUiCancelLabel {
    fun invoke(): @Composable RowScope.() -> Unit = {
                            Text("Annuler", fontSize = 16.sp)
                        }
}
