/*
 * Draws the caption of the read-aloud button, choosing its text from a shared boolean state so the
 * label recomposes whenever that state flips.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The state is owned by the caller; this class only reads it.
 */
private class VideoButtonLabel(private val readingState: MutableState<Boolean>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Label switches while the lesson is being read aloud
        Text(if (readingState.value) "⏹  Arrêter la lecture" else "🔊  Écoute la leçon", fontWeight = FontWeight.ExtraBold, fontSize = 17.sp)
    }
}
