/*
 * Builds the side column of the tracing screen: a picture and caption taken from s, a bar showing
 * coverage against the required amount, and a button that starts the trace over. Coverage lives in
 * the shared cov state, which the bar reads and the button resets.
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
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Contenu lateral du tracage : l'effigie (lettre ou type d'attache), la barre de couverture et le
 * bouton qui efface le trace.
 */
class TraceSideContent(
    private val letter: Boolean,
    private val s: JSONObject,
    private val text: String,
    private val needCov: Float,
    private val engine: PaintEngine,
    private val judge: TraceJudge,
    private val cov: MutableFloatState
) {
    @Composable
    fun invoke() {
        // A letter shows the emoji, word and caption from s; otherwise only an emoji picked from
        // the type field is shown.
        if (letter) {
            Text(s.optString("emoji"), fontSize = 64.sp)
            Text(
                s.optString("word"),
                color = Pal.ink,
                fontSize = 26.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                "« $text » comme " + s.optString("word"),
                color = Pal.soft,
                fontSize = 15.sp,
                textAlign = TextAlign.Center
            )
        } else {
            // Any type other than button, zip or lace, including a missing field that optString
            // reads as an empty string, shows the bow.
            Text(
                when (s.optString("type")) {
                    "button" -> "🔘"
                    "zip" -> "🧥"
                    "lace" -> "👟"
                    else -> "🎀"
                },
                fontSize = 64.sp
            )
        }
        // The ratio is clamped to 0..1, so cov 0.3 with needCov 0.6 fills half the bar, and any
        // cov at or past needCov fills it.
        LinearProgressIndicator(
            progress = { (cov.floatValue / needCov).coerceIn(0f, 1f) },
            modifier = Modifier
                .widthIn(max = 260.dp)
                .fillMaxWidth()
                .height(10.dp)
                .clip(CircleShape)
                .testTag("m-trace-progress"),
            color = Pal.good
        )
        // Engine, judge and cov are reset together, so the bar empties along with the drawing.
        OutlinedButton(
            onClick = { engine.clear(); judge.reset(); cov.floatValue = 0f },
            modifier = Modifier.testTag("m-clear")
        ) {
            Text("Effacer")
        }
    }
}
