package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object RoomUiCancelLabelCopy {
    /**
     * Identical to RoomUiCancelLabel; each copy has to be edited on its own.
     */
    fun invoke(): @Composable RowScope.() -> Unit = {
                            Text("Annuler", fontSize = 16.sp)
                        }
}
