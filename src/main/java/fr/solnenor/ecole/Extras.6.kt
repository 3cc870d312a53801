package fr.solnenor.ecole

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun QuestionRunner(
    kid: Kid,
    title: String,
    questions: List<FrenchCoach.Question>,
    back: () -> Unit,
    onDone: (List<Boolean>) -> Unit,
    result: @Composable (List<Boolean>) -> Unit
) {
    val store = LocalStore.current
    val (read, _) = rememberReader()
    var index by remember { mutableIntStateOf(0) }
    // One entry per validated question, in order. It is what onDone and result receive.
    val right = remember { mutableStateListOf<Boolean>() }
    // null means the current question is not validated yet. Otherwise it holds whether the answer
    // was right.
    var checked by remember { mutableStateOf<Boolean?>(null) }
    var ans by remember { mutableStateOf(Answer()) }

    // Reaching the end swaps the screen for the result. LaunchedEffect(Unit) runs onDone once, not
    // on every recomposition. An empty question list goes straight here with an empty list.
    if (index >= questions.size) {
        LaunchedEffect(Unit) { onDone(right.toList()) }
        result(right.toList()); return
    }
    val q = questions[index]; val act = q.act
    // leaving before any answer loses nothing; afterwards we ask first
    val guard = rememberLeaveGuard(
        index > 0 || checked != null, "Arrêter ?",
        "Il te reste ${questions.size - index} questions. Si tu arrêtes, rien n'est gardé.", back
    )
    Screen(title, kid, guard) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().padding(horizontal = 20.dp).verticalScroll(rememberScrollState())
        ) {
            val trackColor = kidColor(kid).copy(alpha = .16f)
            // Progress counts validated questions, e.g. index 3 of 10 gives 0.3. It never draws
            // full here, because index == size shows the result instead.
            LinearProgressIndicator({ index.toFloat() / questions.size },
                modifier = Modifier.fillMaxWidth().height(12.dp).clip(RoundedCornerShape(50)),
                trackColor = trackColor)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Pill(q.topic.lesson.title, MaterialTheme.colorScheme.primary)
                Spacer(Modifier.weight(1f))
                TextButton({ read(listOfNotNull(act.prompt, act.example).joinToString(". ")) }) { Text("🔊 Écouter") }
            }
            AutoReadConsigne(kid, listOfNotNull(act.prompt, act.example).joinToString(". "), read, key = index)
            Spacer(Modifier.height(12.dp))
            Text(act.prompt, fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp)
            act.example?.let { Text(it, color = Pal.soft, fontSize = 17.sp, modifier = Modifier.padding(top = 6.dp)) }
            Spacer(Modifier.height(18.dp))

            ActivityView(kid, act, ans, checked)

            Spacer(Modifier.height(18.dp))
            if (checked == null) {
                val answered = when (act.type) {
                    "choice" -> ans.choice >= 0
                    "input" -> ans.text.isNotBlank()
                    "sort" -> ans.sorted.size == act.items.size
                    else -> true
                }
                // The button stays disabled until the answer is complete. A sort answer must place
                // every item, so comparing sorted[i] with items[i].bin stays within bounds.
                BigButton("Valider", Modifier.fillMaxWidth(), enabled = answered, onClick = {
                    val ok = when (act.type) {
                        "choice" -> ans.choice == act.answer
                        "input" -> act.accepts(ans.text)
                        "sort" -> act.items.indices.all { ans.sorted[it] == act.items[it].bin }
                        else -> true
                    }
                    right.add(ok)
                    Raisonner.record(kid, store, q.topic.skill, q.form, ok)
                    if (ok) Fx.party() else {
                        // For a choice answer, the logged reply is the picked option's text, or ""
                        // if the index is outside the choices.
                        Sfx.bad()
                        // what the learner gave, logged alongside the expected answer
                        val yours = when (act.type) {
                            "choice" -> act.choices.getOrElse(ans.choice) { "" }
                            else -> ans.text.trim()
                        }
                        store.addError(kid, q.topic.lesson.id, act.prompt, yours, act.expectedText())
                    }
                    checked = ok
                })
            } else {
                Feedback(act, checked == true)
                NotionReview(q.topic.lesson.title, act.prompt, q.clue, emptyList())
                Spacer(Modifier.height(12.dp))
                // Clear the check and the answer before moving on, so the next question starts
                // blank and shows the Valider button.
                BigButton("Continuer ➜", Modifier.fillMaxWidth(), onClick = { checked = null; ans = Answer(); index++ })
            }
            Spacer(Modifier.height(40.dp))
        }
    }
}
