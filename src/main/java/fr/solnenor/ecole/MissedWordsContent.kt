/*
 * Shows each missed word of a fluency run as a pill-shaped chip in the surrounding flow row, and
 * tapping a chip hands that word to the speak callback.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Mots non trouvés : pastilles tapables (re-écoute). */
@OptIn(ExperimentalLayoutApi::class)
@Composable private fun FlowRowScope.MissedWordsContent(run: Store.FluenceRun, speak: (String) -> Unit) {
    // Emits one chip per entry of run.missed in list order, so an empty list draws nothing and
    // repeated words get separate chips. Clipping before background keeps the fill inside the 50
    // percent pill shape, and padding after the click modifier keeps the whole padded chip
    // tappable.
    for (w in run.missed) Text("🔊 $w",
        Modifier.clip(RoundedCornerShape(50)).background(Color(0xFFFFE0C2))
            .bouncy(onClick = { speak(w) })
            .padding(horizontal = 14.dp, vertical = 6.dp),
        fontSize = 19.sp, fontWeight = FontWeight.Bold)
}
