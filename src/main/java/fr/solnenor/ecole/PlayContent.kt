/*
 * Draws one scrolling match screen from state the caller owns: either the end-of-match summary, or
 * the current question with its answer widget. Pressing the validate button scores the answer,
 * logs it to the store and sets fb, which switches the view to feedback and a continue button.
 * Continuing clears fb and the answer and moves pos forward. Young kids' results uncover cells of
 * a picture, while other kids' results go to FootState.answer. Whenever done is false, pos must be
 * a valid index into qs.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Contenu défilant du match : l'écran de fin, ou la question en cours avec sa validation puis la suite. */
@Composable internal fun PlayContent(m: Modifier, done: Boolean, kid: Kid, won: Boolean,
    state: FootState, again: () -> Unit, go: (Dest) -> Unit, back: () -> Unit,
    qs: List<Pair<Lesson, Act>>, read: (String) -> Unit, store: Store,
    order: List<Int>, right: MutableIntState, first: MutableState<Boolean?>, pos: MutableIntState,
    ans: MutableState<Answer>, fb: MutableState<Boolean?>, revealed: SnapshotStateList<Int>,
    streak: MutableIntState, paintMsg: MutableState<String>,
) {
    Column(m.verticalScroll(rememberScrollState())) {
        if (done) {
            MatchEnd(
                kid, won, state.us, state.them, right.intValue, first.value,
                onAgain = again,
                onBack = { go(Dest.Cards(kid)) },
                onLeave = back,
                total = qs.size,
            )
        } else {
            // This index is only safe while pos stays below qs.size, so the caller has to set done
            // once the last question has been passed.
            val (lesson, act) = qs[pos.intValue]
            // For English or Portuguese lessons, or bright lessons, the instruction is not read
            // aloud automatically and no replay button is shown.
            val audible = lesson.subject == "anglais" || lesson.subject == "portugais" || lesson.bright
            // The text read aloud is the prompt and the example joined by ". ". listOfNotNull
            // drops a null example, so only the prompt is read in that case.
            if (!audible) AutoReadConsigne(kid, listOfNotNull(act.prompt, act.example).joinToString(". "), read, pos.intValue)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Question ${pos.intValue + 1} sur ${qs.size} · ${lesson.title}",
                    Modifier.weight(1f), color = Pal.soft, fontSize = 16.sp)
                if (!audible) TextButton(onClick = {
                    read(listOfNotNull(act.prompt, act.example).joinToString(". "))
                }) { Text("🔊 Réécouter") }
            }
            Spacer(Modifier.height(8.dp))
            Text(act.prompt, fontSize = 23.sp, fontWeight = FontWeight.Bold, lineHeight = 31.sp)
            act.example?.let {
                Text(it, Modifier.padding(top = 4.dp), color = Pal.soft, fontSize = 17.sp)
            }
            act.visual?.let { v -> Spacer(Modifier.height(10.dp)); ActVisual(v) }
            Spacer(Modifier.height(14.dp))
            ActivityView(kid, act, ans.value, fb.value)
            Spacer(Modifier.height(14.dp))
            // A null fb means the current question has not been validated yet.
            if (fb.value == null) {
                // The button stays disabled until an answer is given. For a choice, an index of -1
                // or below means nothing is selected; for free text, a blank string counts as
                // empty.
                val ready = if (act.type == "choice") ans.value.choice >= 0 else ans.value.text.isNotBlank()
                BigButton(
                    if (kid.young) "Valider" else "Tirer !",
                    Modifier.fillMaxWidth().testTag("match-ok"),
                    enabled = ready,
                ) {
                    val ok = if (act.type == "choice") ans.value.choice == act.answer
                             else act.accepts(ans.value.text)
                    store.tally(kid, ok)
                    if (!ok) {
                        val given = if (act.type == "choice")
                            // getOrElse turns an out-of-range choice index into "", so the error
                            // log never indexes past the list.
                            act.choices.getOrElse(ans.value.choice) { "" } else ans.value.text.trim()
                        store.addError(kid, lesson.id, act.prompt, given, act.expectedText())
                    }
                    fb.value = ok
                    if (ok) { right.intValue++; streak.intValue++ } else streak.intValue = 0

                    if (kid.young) {
                        // 12 cases. Une bonne réponse découvre une case ; une faute
                        // ne fait pas reculer le tableau.
                        if (ok && revealed.size < 12) revealed.add(order[revealed.size])
                        if (ok && streak.intValue % 3 == 0 && revealed.size < 12) {
                            // Trois bonnes réponses de suite : une case en cadeau.
                            revealed.add(order[revealed.size])
                            paintMsg.value = "Trois de suite : une case en cadeau ! ✨"
                        } else paintMsg.value = if (ok) {
                            listOf("Une case de plus !", "Le tableau apparaît…", "Bravo, continue !").random()
                        } else {
                            "Pas cette fois. La prochaine découvrira une case !"
                        }
                    } else state.answer(ok)
                    if (ok) Fx.party() else Sfx.bad()
                }
            } else {
                Feedback(act, fb.value == true)
                Spacer(Modifier.height(10.dp))
                BigButton(
                    if (pos.intValue + 1 < qs.size) "Continuer ➜" else "Coup de sifflet final",
                    Modifier.fillMaxWidth().testTag("match-next"),
                ) {
                    // Clearing fb returns the view to answer mode, and a fresh Answer drops the
                    // previous input. After the last question, pos becomes qs.size.
                    fb.value = null; ans.value = Answer(); pos.intValue++
                }
            }
        }
        Spacer(Modifier.height(30.dp))
    }
}
