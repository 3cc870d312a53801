/*
 * Shows the model beside the tracing area: the emoji, word and caption for a letter, or an emoji
 * for the type otherwise. Below it sit a progress bar scaled to the required coverage and a button
 * that wipes the drawing.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─── Panneau du tracé : modèle (lettre ou pictogramme), progression, effacement ──────────────────

@Composable
private fun TraceSide(
    letter: Boolean,
    s: org.json.JSONObject,
    text: String,
    needCov: Float,
    engine: PaintEngine,
    judge: TraceJudge,
    cov: androidx.compose.runtime.MutableFloatState,
) {
    if (letter) {
        Text(s.optString("emoji"), fontSize = 64.sp)
        Text(s.optString("word"), color = Pal.ink, fontSize = 26.sp,
            fontWeight = FontWeight.Black)
        Text("« $text » comme ${s.optString("word")}", color = Pal.soft,
            fontSize = 15.sp, textAlign = TextAlign.Center)
    } else {
        // An unknown or missing type falls back to the bow emoji.
        Text(when (s.optString("type")) {
            "button" -> "🔘"; "zip" -> "🧥"; "lace" -> "👟"
            else -> "🎀"
        }, fontSize = 64.sp)
    }
    // Shows the fraction of the goal: coverage 0.3 with needCov 0.6 fills half the bar, and values
    // past the goal stay at full.
    LinearProgressIndicator(
        progress = { (cov.floatValue / needCov).coerceIn(0f, 1f) },
        modifier = Modifier.widthIn(max = 260.dp).fillMaxWidth().height(10.dp)
            .clip(CircleShape).testTag("m-trace-progress"),
        color = Pal.good,
    )
    // Clearing resets the engine, the judge and the shown coverage together, so the bar and the
    // next judgment both start from zero.
    OutlinedButton(onClick = { engine.clear(); judge.reset(); cov.floatValue = 0f },
        modifier = Modifier.testTag("m-clear")) { Text("Effacer") }
}
