package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object RoomUiLambda2 {
    /**
     * Identical to RoomUiLambda1; each copy has to be edited on its own.
     */
    fun invoke(): @Composable RowScope.() -> Unit = {
                            Text("Annuler", fontSize = 16.sp)
                        }
}
