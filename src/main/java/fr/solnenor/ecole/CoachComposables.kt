package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Button labels used by the coach screen.
 */
internal object CoachComposables {
    /** Label of the outlined "Encore !" button. */
    val confirmButton: @Composable RowScope.() -> Unit = {
        Text("Encore !", fontSize = 18.sp)
    }

    /** Label of the "🔊 Écouter" text button. */
    val trailingIcon: @Composable RowScope.() -> Unit = {
        Text("🔊 Écouter", fontSize = 18.sp)
    }
}
