package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

private val BlocsUiBackToCoursesLabel: @Composable RowScope.() -> Unit = { Text("Retour aux parcours", fontSize = 17.sp) }

/**
 * Emoji drawn as text, so its size scales with the user's font setting.
 */
private val BlocsUiSpeakerLabel: @Composable RowScope.() -> Unit = { Text("🔊", fontSize = 22.sp) }

/**
 * Shared single instances of the row contents above.
 */
object BlocsUiLabels {
    @JvmField
    val backToCoursesLabel: @Composable RowScope.() -> Unit = BlocsUiBackToCoursesLabel
    @JvmField
    val speakerLabel: @Composable RowScope.() -> Unit = BlocsUiSpeakerLabel
}
