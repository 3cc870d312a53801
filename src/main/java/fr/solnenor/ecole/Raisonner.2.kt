package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AskStep(kid: Kid, ask: Raisonner.Ask, speak: (String) -> Unit, attemptKey: Any?, onDone: () -> Unit) {
    // Keyed on attemptKey so the hint hides again when a new attempt starts; within one attempt it
    // stays shown after the first wrong tap.
    val wrong = remember(attemptKey) { mutableStateOf(false) }
    Text(ask.question, Modifier.testTag("ask-step"), fontSize = 22.sp, fontWeight = FontWeight.Bold)
    AutoReadConsigne(kid, ask.question, speak, attemptKey)
    Spacer(Modifier.height(10.dp))
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        ask.choices.forEachIndexed { index, choice ->
            BigButton(choice, Modifier.fillMaxWidth().testTag("ask-$index"),
                color = if (index % 2 == 0) Pal.lessons else Pal.logic) {
                // A wrong choice never ends the step. It only reveals the hint and plays a sound,
                // so the child can try again.
                if (index == ask.right) onDone() else { wrong.value = true; Sfx.bad() }
            }
        }
    }
    if (wrong.value) {
        Spacer(Modifier.height(10.dp))
        Text("Indice : ${ask.hint}",
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Pal.badBg)
                .padding(12.dp),
            color = Pal.bad, fontSize = 19.sp)
    }
}

/** Met en valeur l'indice dans l'enonce, sans tenir compte de la casse. */
@Composable
fun ClueText(text: String, clue: String?, fontSize: TextUnit = 20.sp, modifier: Modifier = Modifier) {
    // A null or blank clue gives -1 and no highlight. A blank clue would otherwise match at 0 with
    // nothing to highlight.
    val at = if (clue.isNullOrBlank()) -1 else text.indexOf(clue, ignoreCase = true)
    val annotated = buildAnnotatedString {
        if (at < 0) {
            append(text)
        } else {
            append(text.substring(0, at))
            withStyle(SpanStyle(fontWeight = FontWeight.Black, color = Color(0xFFFFE27A))) {
                // Safe because at >= 0 only when clue is non-blank. The span keeps the text's own
                // casing, e.g. "Il a 3 POMMES" with clue "pommes" bolds "POMMES" from index 7 to
                // 13.
                append(text.substring(at, at + clue!!.length))
            }
            append(text.substring(at + clue.length))
        }
    }
    // Line height scales with size, e.g. 20.sp gives 28.sp.
    Text(annotated, modifier, fontSize = fontSize, lineHeight = fontSize * 1.4f)
}

/** Revue d'une notion : notion, indice, pourquoi. */
@Composable
fun NotionReview(notion: String, text: String, clue: String?, why: List<String>) {
    Text("C'était : $notion", Modifier.padding(top = 8.dp).testTag("notion-line"),
        color = Pal.ruleLine, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
    // Only a null clue hides this part. A blank clue still shows the heading, with unhighlighted
    // text.
    if (clue != null) {
        Text("L'indice dans l'énoncé :", Modifier.padding(top = 6.dp), color = Pal.soft, fontSize = 15.sp)
        ClueText(text, clue, 18.sp, Modifier.testTag("clue"))
    }
    if (why.isNotEmpty()) {
        Text("Pourquoi :", Modifier.padding(top = 6.dp), color = Pal.soft, fontSize = 15.sp)
        why.forEach { Text("• $it", fontSize = 18.sp, lineHeight = 26.sp) }
    }
}

@Composable
fun OtherWaysCard(kid: Kid, samples: List<Raisonner.Sample>) {
    // No samples means no card at all.
    if (samples.isEmpty()) return
    // Lu tel quel, assorti des notions traitees.
    val consigne =
        "La même question, d'autres façons. " +
            samples.joinToString(" ") { s ->
                "${s.name}. ${s.questions.joinToString(" ") { it.second }}"
            }
    Column(Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(20.dp))
        .background(Pal.rule)
        .padding(16.dp)
        .testTag("other-ways")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("🔄 La même question, d'autres façons", Modifier.weight(1f),
                color = Pal.ruleLine, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            ConsigneButton(kid, consigne, samples.map { it.notion })
        }
        samples.forEach { sample ->
            Text(sample.name, Modifier.padding(top = 10.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            sample.questions.forEach { (manner, label) ->
                Text("• ${Raisonner.label(manner, Raisonner.isLessonNotion(sample.notion))} : $label",
                    Modifier.padding(top = 2.dp),
                    fontSize = 17.sp, lineHeight = 24.sp)
            }
        }
    }
}

@Composable
fun FormsParentBox(kid: Kid, notions: List<Pair<String, String>>) {
    val store = LocalStore.current
    // Reading the version state subscribes this box to it, so each store bump recomposes it and
    // re-reads attempts and tracks.
    store.version.intValue
    // Notions never attempted are left out, and so is their status.
    val touche = notions.filter { store.attempts(kid, it.first) > 0 }
    Column(Modifier.fillMaxWidth().testTag("forms-parent"),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Une notion n'est sue que réussie sous au moins 2 façons de la demander.",
            color = Pal.soft)
        if (touche.isEmpty()) Text("Pas encore de notion travaillée.", color = Pal.soft)
        touche.forEach { (id, name) ->
            val track = Raisonner.track(kid, store, id)
            val acquise = Raisonner.acquired(kid, store, id)
            Column {
                Row {
                    Text(name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    Text(if (acquise) "Sue ✅" else "En chemin",
                        color = if (acquise) Pal.good else Pal.tipLine,
                        fontWeight = FontWeight.Bold)
                }
                // distinct runs after labelFor, so manners sharing a label are listed once.
                val ok = track.ok.map { Raisonner.labelFor(id, it) }.distinct().joinToString(", ")
                // An empty list falls back to the legacy note or to "aucune encore".
                val readable = ok.ifEmpty { if (track.legacy) "sue avant le 05/12" else "aucune encore" }
                Text("Réussies : $readable", fontSize = 15.sp)
                track.blocked?.let {
                    Text("Bloque sur : ${Raisonner.labelFor(id, it)}",
                        color = Pal.bad, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
