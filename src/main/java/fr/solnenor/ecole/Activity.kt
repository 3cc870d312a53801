package fr.solnenor.ecole

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// La question d'une activité, posée de la même façon partout (leçons, erreurs, match,
// entraînements) : la zone de réponse, l'image éventuelle, puis la correction.

/** Pastille à choisir : pleine quand elle est choisie, cerclée sinon. */
@Composable
fun Chip(label: String, selected: Boolean, color: Color, onClick: () -> Unit) {
    Text(
        label,
        Modifier.clip(RoundedCornerShape(50))
            .background(if (selected) color else Color.White)
            .border(2.dp, color, RoundedCornerShape(50))
            .bouncy(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        color = if (selected) Color.White else color,
        fontSize = 17.sp, fontWeight = FontWeight.Bold,
    )
}

/** Mots d'un texte libre. */
fun wordCount(s: String): Int = s.split(Regex("\\s+")).count { it.any(Char::isLetterOrDigit) }

/** La zone de réponse d'une activité. [verdict] null = pas encore validée : on peut répondre. */
@Composable
fun ActivityView(kid: Kid, act: Act, ans: Answer, verdict: Boolean?) {
    val open = verdict == null
    val accent = kidColor(kid)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        act.say?.let { SayButton(it) }
        when (act.type) {
            "choice" -> act.choices.forEachIndexed { i, c ->
                // Après validation : la bonne en vert, la réponse fausse choisie en orange.
                val (bg, line) = when {
                    !open && i == act.answer -> Pal.goodBg to Pal.good
                    !open && i == ans.choice -> Pal.badBg to Pal.bad
                    i == ans.choice -> accent.copy(alpha = .14f) to accent
                    else -> Color.White to Color(0xFFDADDEA)
                }
                Text(
                    c,
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(bg)
                        .border(2.dp, line, RoundedCornerShape(18.dp))
                        .bouncy(enabled = open) { ans.choice = i }
                        .padding(horizontal = 18.dp, vertical = 14.dp)
                        .testTag("choice-$i"),
                    color = Pal.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                )
            }
            "input" -> OutlinedTextField(
                ans.text, { ans.text = it },
                Modifier.fillMaxWidth().testTag("answer-field"),
                enabled = open, singleLine = true,
                textStyle = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold),
                label = { Text("Ta réponse") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (act.numeric) KeyboardType.Decimal else KeyboardType.Text),
            )
            "sort" -> SortItems(act, ans, open, accent)
            "write" -> {
                OutlinedTextField(
                    ans.text, { ans.text = it },
                    Modifier.fillMaxWidth().testTag("answer-field"),
                    enabled = open, minLines = 4,
                    textStyle = TextStyle(fontSize = 19.sp),
                    label = { Text("Ton texte") },
                )
                val n = wordCount(ans.text)
                Text(if (act.minWords > 0) "$n mot${if (n > 1) "s" else ""} (au moins ${act.minWords})"
                     else "$n mot${if (n > 1) "s" else ""}", color = Pal.soft)
            }
            "draw" -> DrawingPad(ans.draw, Modifier.fillMaxWidth().height(420.dp))
            else -> {}
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SortItems(act: Act, ans: Answer, open: Boolean, accent: Color) {
    act.items.forEachIndexed { idx, item ->
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.text, Modifier.weight(1f), fontSize = 19.sp, fontWeight = FontWeight.Bold)
                // Après validation : la colonne attendue si l'élève s'est trompé.
                if (!open) Text(
                    if (ans.sorted[idx] == item.bin) "✅" else "❌ ${act.bins.getOrElse(item.bin) { "" }}",
                    color = if (ans.sorted[idx] == item.bin) Pal.good else Pal.bad, fontWeight = FontWeight.Bold,
                )
            }
            FlowRow(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                act.bins.forEachIndexed { b, bin ->
                    Chip(bin, ans.sorted[idx] == b, accent) { if (open) ans.sorted[idx] = b }
                }
            }
        }
    }
}

/** « Écouter » : le mot en langue étrangère ([spec] = « en|red »), enregistré ou par la voix. */
@Composable
private fun SayButton(spec: String) {
    val ctx = LocalContext.current
    val speaker = remember { LangSpeaker(ctx.applicationContext) }
    DisposableEffect(speaker) { ReleaseLangSpeaker(speaker) }
    OutlinedButton({ speaker.speak(spec) }, Modifier.testTag("say"), shape = RoundedCornerShape(18.dp)) {
        Text("🔊 Écouter", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/** L'image d'une question : horloge, disque partagé, lettre, ou l'oreille d'une écoute. */
@Composable
fun ActVisual(visual: String) {
    val p = visual.split(":")
    when (p[0]) {
        "clock" -> {
            val h = p.getOrNull(1)?.toIntOrNull() ?: 0
            val m = p.getOrNull(2)?.toIntOrNull() ?: 0
            Canvas(Modifier.size(180.dp).testTag("visual-clock")) {
                val r = size.minDimension / 2
                drawCircle(Color.White, r)
                drawCircle(Pal.ink, r, style = Stroke(6f))
                for (i in 0 until 12) {
                    val a = i * PI / 6
                    drawLine(Pal.ink, center + polar(a, r * .85f), center + polar(a, r * .95f), 5f)
                }
                // La petite aiguille avance aussi avec les minutes.
                drawLine(Pal.ink, center, center + polar((h % 12 + m / 60.0) * PI / 6, r * .5f), 12f, StrokeCap.Round)
                drawLine(Pal.ruleLine, center, center + polar(m * PI / 30, r * .8f), 7f, StrokeCap.Round)
            }
        }
        "frac" -> {
            val n = p.getOrNull(1)?.toIntOrNull() ?: 0
            val d = (p.getOrNull(2)?.toIntOrNull() ?: 1).coerceAtLeast(1)
            Canvas(Modifier.size(180.dp).testTag("visual-frac")) {
                val sweep = 360f / d
                for (i in 0 until d) {
                    drawArc(if (i < n) Pal.lessons else Color.White, -90f + i * sweep, sweep, true)
                    drawArc(Pal.ink, -90f + i * sweep, sweep, true, style = Stroke(4f))
                }
            }
        }
        "letter" -> Box(
            Modifier.size(140.dp).clip(RoundedCornerShape(24.dp)).background(Color.White),
            contentAlignment = Alignment.Center,
        ) { Text(p.getOrElse(1) { "" }, fontSize = 96.sp, fontWeight = FontWeight.Black, color = Pal.ink) }
        "listen" -> Text("👂", fontSize = 56.sp)
        else -> {}
    }
}

/** Point à l'angle [a] (0 = midi, sens des aiguilles) et à la distance [r] du centre. */
private fun polar(a: Double, r: Float) = Offset((r * sin(a)).toFloat(), (-r * cos(a)).toFloat())

/** La correction après validation : bravo ou presque, la bonne réponse, l'explication. */
@Composable
fun Feedback(act: Act, ok: Boolean) {
    val word = remember(act, ok) { if (ok) cheer() else soft() }
    Column(
        Modifier.fillMaxWidth().pop().clip(RoundedCornerShape(20.dp))
            .background(if (ok) Pal.goodBg else Pal.badBg).padding(16.dp).testTag("feedback"),
    ) {
        Text(word, color = if (ok) Pal.good else Pal.bad, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        // Une forme reformulée porte sa correction dans l'explication ; un tri la montre ligne à ligne.
        if (!ok && act.type != "sort" && !act.feedback && act.expectedText().isNotEmpty())
            Text("La bonne réponse : ${act.expectedText()}", Modifier.padding(top = 6.dp),
                fontSize = 19.sp, fontWeight = FontWeight.Bold)
        act.explain?.let { Text(it, Modifier.padding(top = 6.dp), fontSize = 18.sp) }
    }
}
