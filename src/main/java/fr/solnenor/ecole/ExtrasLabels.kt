/*
 * Keeps French captions as composable lambdas typed like a Material 3 Button content slot, so
 * callers can pass them instead of writing the Text inline.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object ExtrasLabels {
    internal val rematchLabel: @Composable RowScope.() -> Unit = {
        Text("Revanche !", fontSize = 18.sp)
    }
    internal val replayLessonLabel: @Composable RowScope.() -> Unit = {
        Text("Revoir la leçon")
    }
    /**
     * This is the only caption here set in bold; the other two keep the default weight.
     */
    internal val listenLabel: @Composable RowScope.() -> Unit = {
        Text("🔊 Écouter", fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}
