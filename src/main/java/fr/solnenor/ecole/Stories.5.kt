package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun StoryQuiz(kid: Kid, story: Story, back: () -> Unit) {
    val store = LocalStore.current
    val ctx = LocalContext.current
    val (read, stopRead) = rememberReader()
    // Stops any reading in progress when the quiz leaves the composition.
    DisposableEffect(Unit) { onDispose { stopRead() } }
    var i by remember { mutableIntStateOf(0) }
    // -1 in these counters means nothing has been chosen or touched yet.
    var good by remember { mutableIntStateOf(0) }     // bonnes du premier coup
    var second by remember { mutableIntStateOf(0) }   // bonnes au deuxième essai (après re-lecture)
    var picked by remember { mutableIntStateOf(-1) }
    var retry by remember { mutableIntStateOf(-1) }   // réponse tentée après re-lecture
    var touched by remember { mutableIntStateOf(-1) }
    var asked by remember { mutableStateOf(false) }
    val total = story.questions.size
    Screen("As-tu bien compris ?", kid, back) {
        Column(Modifier.padding(it).padding(24.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            if (i >= total) {
                // Retries count half. For example, with 4 questions, 3 right first time and 1 on
                // retry, the score is 3.5, which gives 2 stars. With no questions at all, the
                // score is 0 >= 0, which gives 3 stars.
                val score = good + second * 0.5f
                val stars = when { score >= total -> 3; score >= total - 1f -> 2; else -> 1 }
                // Keyed on Unit, so the result is recorded once when this branch first appears,
                // not on every recomposition.
                LaunchedEffect(Unit) { storyQuizSave(store, kid, story, stars, ctx) }
                StarRow(stars, size = 56)
                Text("$good bonnes réponses du premier coup sur $total", fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
                if (second > 0) Text("Et $second de plus au second essai.", color = Pal.soft, fontSize = 20.sp)
                val gap = StoryForms.did(story)
                if (gap.isNotEmpty()) DidCard(kid, gap)
                BigButton("Retour aux histoires") { back() }
            } else {
                val q = story.questions[i]
                // An unknown type gives null, which skips both the notion recording and the notion
                // review.
                val type = q.type.takeIf { StoryForms.valid(it) }
                // These are keyed on the story and question index, so they are recomputed for each
                // new question.
                val assigned = remember(story.id, i) { StoryForms.askFor(story, i) }       // délibération guidée imposée ?
                val lookBack = remember(story.id, i) { StoryForms.touchFor(story, i) }     // « touche la phrase qui le prouve » ?
                // This is the first paragraph that contains the proof text. It is null when the
                // proof is empty or appears in no paragraph.
                val clue = remember(story.id, i) { q.proof.takeIf { it.isNotEmpty() }?.let { story.paragraphs.firstOrNull { p -> it in p } } }
                val gotIt = picked == q.answer
                // On ne reproche pas un choix : on relit.
                val canRetry = picked >= 0 && !gotIt && clue != null
                // The feedback and "next" step stay hidden until a first pick is made. A correct
                // answer with a proof step also waits for a sentence to be touched. A wrong answer
                // with a clue also waits for the retry.
                val locked = picked < 0 || (gotIt && lookBack != null && touched < 0) ||
                        (canRetry && retry < 0)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Question ${i + 1} sur $total", Modifier.weight(1f), color = Pal.soft)
                    TextButton({ read(q.prompt) }, Modifier.testTag("consigne-listen")) { Text("🔊 Écouter la consigne", fontWeight = FontWeight.Bold) }
                }
                // La consigne est lue toute seule, avec la question guidée s'il y en a une.
                val heard = if (assigned != null) "${q.prompt}. ${assigned.question}" else q.prompt
                AutoReadConsigne(kid, heard, read, i)
                Text(q.prompt, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                if (assigned != null && !asked) {
                    // La délibération guidée vient avant les choix.
                    AskStep(kid, assigned, {}, i) { asked = true }
                } else {
                    if (assigned != null) Text("Bien ! ${assigned.after}", color = Pal.good, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                    q.choices.forEachIndexed { idx, c ->
                        val col = when {
                            picked < 0 -> MaterialTheme.colorScheme.primary
                            !locked -> when {
                                idx == q.answer -> Pal.good
                                idx == picked || idx == retry -> Pal.bad
                                else -> Color(0xFFB9BCCB)
                            }
                            // While the proof step is pending, only the right answer stays
                            // highlighted.
                            gotIt -> if (idx == q.answer) Pal.good else Color(0xFFB9BCCB)
                            else -> if (idx == picked) Color(0xFFB9BCCB) else MaterialTheme.colorScheme.primary
                        }
                        BigButton(c, Modifier.fillMaxWidth().testTag("choice-$idx"), col) {
                            // Only the first pick counts towards good and is recorded for the
                            // notion. A retry only adds to second.
                            if (picked < 0) {
                                picked = idx
                                val ok = idx == q.answer
                                type?.let { Raisonner.record(kid, store, StoryForms.notion(it), "reponse", ok) }
                                if (ok) { good++; Fx.party() } else Sfx.bad()
                            } else if (canRetry && retry < 0 && idx != picked) {
                                // Deuxième essai, après relecture.
                                retry = idx
                                if (idx == q.answer) { second++; Fx.party() } else Sfx.bad()
                            }
                        }
                    }
                    if (canRetry) {
                        AutoReadConsigne(kid, "Relis : la réponse est dans cette phrase. ${q.proof}", read, "relis$i")
                        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp))
                                .background(Pal.rule).padding(16.dp).testTag("reread"),
                            verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("Relis : la réponse est dans cette phrase.", color = Pal.ruleLine,
                                fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                            ClueText(clue!!, q.proof, 20.sp, Modifier.testTag("reread-text"))
                            if (retry < 0) Text("Choisis une autre réponse.", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    if (gotIt && lookBack != null) {
                        AutoReadConsigne(kid, "Touche la phrase qui le prouve.", read, "touch$i")
                        Text("Touche la phrase qui le prouve.", Modifier.padding(top = 6.dp).testTag("touch-step"),
                            color = Pal.ruleLine, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                        lookBack.options.forEachIndexed { k, o ->
                            val col = when {
                                touched < 0 -> Pal.logic
                                k == lookBack.right -> Pal.good
                                k == touched -> Pal.bad
                                else -> Color(0xFFB9BCCB)
                            }
                            BigButton(o, Modifier.fillMaxWidth().testTag("touch-$k"), col) {
                                // Only the first touch counts, and later taps are ignored.
                                if (touched < 0) {
                                    touched = k
                                    val ok = k == lookBack.right
                                    // The proof touch is always recorded under the "litteral"
                                    // notion, whatever the question's type.
                                    store.noteForm(kid, Raisonner.topic(StoryForms.notion("litteral")), "preuve", ok)
                                    if (ok) Fx.party() else Sfx.bad()
                                }
                            }
                        }
                        if (touched >= 0) {
                            Text(
                                if (touched == lookBack.right) "Oui, c'est cette phrase."
                                else "Pas tout à fait : la phrase qui le prouve est celle en vert.",
                                Modifier.testTag("touch-result"),
                                color = if (touched == lookBack.right) Pal.good else Pal.ink,
                                fontSize = 19.sp, fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                    if (!locked) {
                        Text(
                            if (gotIt) cheer()
                            else if (retry == q.answer) "Bravo, tu l'as retrouvé en relisant !"
                            else "La bonne réponse : ${q.choices[q.answer]}",
                            color = if (gotIt || retry == q.answer) Pal.good else Pal.bad,
                            fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        // Rappel de la notion, une fois la réponse donnée.
                        type?.let { NotionReview(StoryForms.NAME.getValue(it), "", null, emptyList()) }
                        // The proof sentence is shown here only when the reread box is not already
                        // showing it.
                        if (clue != null && !canRetry) {
                            Text("La phrase du texte :", color = Pal.soft, fontSize = 15.sp)
                            ClueText(clue, q.proof, 18.sp, Modifier.testTag("proof-text"))
                        }
                        BigButton("Suivant ➜") {
                            // All per-question state goes back to "none yet" (-1 or false), so the
                            // next question starts locked and the guided step is shown again.
                            i++; picked = -1; retry = -1; touched = -1; asked = false
                        }
                    }
                }
            }
        }
    }
}
