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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.random.Random

/** Le quiz d'une leçon ([review] : la révision rapide), puis son résultat ; « Recommencer »
 *  relance un passage neuf. */
@Composable
fun QuizScreen(kid: Kid, id: String, review: Boolean, back: () -> Unit, replaceTop: (Dest) -> Unit) {
    val ctx = LocalContext.current
    val lesson = remember(id) { Content.get(ctx).lesson(id) }
    if (lesson == null) {
        Screen("Quiz", kid, back) { pad ->
            Text("Cette leçon n'existe plus.", Modifier.padding(pad).padding(24.dp), fontSize = 20.sp)
        }
        return
    }
    val run = remember { mutableIntStateOf(0) }
    key(run.intValue) { QuizRun(kid, lesson, review, run, back, replaceTop) }
}

/** Les questions d'un passage : les activités (générateurs tirés, choix mélangés), ou en révision
 *  des déclinaisons jamais vues, à défaut des activités tirées au sort. */
private fun quizActs(kid: Kid, store: Store, lesson: Lesson, review: Boolean, rules: List<String>, rnd: Random): List<Act> {
    val acts = LessonForms.tag(lesson, Gen.expand(lesson.activities, rnd, kid.young))
    if (!review) return acts
    return LessonForms.review(kid, store, lesson, rules, Mission.REVIEW_QUESTIONS, rnd)
        .ifEmpty { acts.filter { it.scored }.shuffled(rnd).take(Mission.REVIEW_QUESTIONS) }
}

private fun ready(act: Act, a: Answer): Boolean = when (act.type) {
    "choice" -> a.choice >= 0
    "input" -> a.text.isNotBlank()
    "sort" -> a.sorted.size == act.items.size
    "write" -> a.text.isNotBlank() && wordCount(a.text) >= act.minWords
    "draw" -> a.draw.strokes.isNotEmpty()
    else -> true
}

// Seuls les types notés peuvent être faux.
private fun right(act: Act, a: Answer): Boolean = when (act.type) {
    "choice" -> a.choice == act.answer
    "input" -> act.accepts(a.text)
    "sort" -> act.items.indices.all { a.sorted[it] == act.items[it].bin }
    else -> true
}

// La réponse donnée, lisible dans le carnet d'erreurs.
private fun given(act: Act, a: Answer): String = when (act.type) {
    "choice" -> act.choices.getOrNull(a.choice).orEmpty()
    "sort" -> act.items.indices.filter { a.sorted[it] != act.items[it].bin }
        .joinToString { act.items[it].text } + " mal rangés"
    else -> a.text.trim()
}

/** Étoiles d'un passage, sur les bonnes réponses du premier coup : 90 % = 3, 60 % = 2, sinon 1. */
fun quizStars(ratio: Float): Int = when {
    ratio >= 0.9f -> 3
    ratio >= 0.6f -> 2
    else -> 1
}

@Composable
private fun QuizRun(kid: Kid, lesson: Lesson, review: Boolean, run: MutableIntState,
                    back: () -> Unit, replaceTop: (Dest) -> Unit) {
    val ctx = LocalContext.current
    val store = LocalStore.current
    val content = Content.get(ctx)
    val (read) = rememberReader()
    val rnd = remember { Random(System.nanoTime()) }
    val rules = remember { LessonForms.rules(content, lesson) }
    val acts = remember { quizActs(kid, store, lesson, review, rules, rnd) }
    // « Qu'est-ce qu'on te demande ? » avant une question longue (ou une forme de langue).
    val asks = remember {
        if (LangForms.applies(lesson)) LangForms.asks(lesson, acts) else acts.map { LessonForms.askFor(it, rnd) }
    }
    // Des indices dans acts : une question manquée revient une fois en fin de passage.
    val queue = remember { acts.indices.toList().toMutableStateList() }
    val missed = remember { mutableSetOf<Int>() }
    var i by remember { mutableIntStateOf(0) }
    var verdict by remember { mutableStateOf<Boolean?>(null) }
    var ans by remember { mutableStateOf(Answer()) }
    var asked by remember { mutableStateOf(false) }
    val firstTryOk = remember { mutableIntStateOf(0) }
    val savedStars = remember { mutableIntStateOf(-1) }
    val scoredTotal = acts.count { it.scored }

    if (i >= queue.size) {
        val ratio = if (scoredTotal == 0) 1f else firstTryOk.intValue.toFloat() / scoredTotal
        val stars = quizStars(ratio)
        val formsOk = remember { LessonForms.formsOk(kid, store, lesson) }
        // Les autres façons de poser la question, tant que la leçon n'est pas sue de plusieurs façons.
        val samples = remember {
            if (formsOk) emptyList() else LessonForms.notions(lesson).map { n ->
                LessonForms.sample(lesson, n, Raisonner.track(kid, store, n).ok, !kid.young, rules)
            }.filter { it.questions.isNotEmpty() }
        }
        LaunchedEffect(Unit) {
            store.finishLesson(kid, lesson.id, stars, spaced = lesson.kind == "lesson", formsOk = formsOk)
            if (review) Mission.mark(ctx, store, kid, Mission.REVIEW)
            else if (lesson.kind == "lesson") Mission.mark(ctx, store, kid, Mission.LESSON)
            if (stars == 3) Fx.party(true)
            savedStars.intValue = stars
        }
        Screen(lesson.title, kid, back) { pad ->
            QuizScreenContent(stars, kid, scoredTotal, lesson, store, lesson.id, formsOk, samples, ratio,
                { replaceTop(Dest.LessonView(kid, lesson.id)) }, firstTryOk, savedStars, review, back, run)(pad)
        }
        return
    }

    val k = queue[i]
    val act = acts[k]
    val again = i >= acts.size
    val ask = asks.getOrNull(k)?.takeIf { !again && !asked }
    // Les langues s'écoutent avec leur propre voix : pas de lecture française de la consigne.
    val audible = lesson.subject == "anglais" || lesson.subject == "portugais" || lesson.bright
    val consigne = listOfNotNull(act.prompt, act.example).joinToString(". ")
    val guard = rememberLeaveGuard(i > 0 || verdict != null, "Arrêter ?",
        "Il te reste ${queue.size - i} questions. Si tu arrêtes, rien n'est gardé.", back)
    Screen(if (review) "Révision · ${lesson.title}" else lesson.title, kid, guard) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().padding(horizontal = 20.dp).verticalScroll(rememberScrollState())) {
            LinearProgressIndicator({ i.toFloat() / queue.size },
                Modifier.fillMaxWidth().height(12.dp).clip(RoundedCornerShape(50)),
                trackColor = kidColor(kid).copy(alpha = .16f))
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Question ${i + 1} sur ${queue.size}" + if (again) " · on la reprend" else "",
                    Modifier.weight(1f), color = Pal.soft, fontSize = 16.sp)
                if (!audible) TextButton({ read(consigne) }) { Text("🔊 Écouter") }
            }
            if (!audible) AutoReadConsigne(kid, consigne, read, i)
            Spacer(Modifier.height(8.dp))
            Text(act.prompt, fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp)
            act.example?.let { Text(it, Modifier.padding(top = 6.dp), color = Pal.soft, fontSize = 17.sp) }
            act.visual?.let { Spacer(Modifier.height(10.dp)); ActVisual(it) }
            Spacer(Modifier.height(18.dp))
            if (ask != null) {
                AskStep(kid, ask, read, k) { asked = true }
            } else {
                ActivityView(kid, act, ans, verdict)
                Spacer(Modifier.height(18.dp))
                if (verdict == null) {
                    BigButton("Valider", Modifier.fillMaxWidth(), enabled = ready(act, ans)) {
                        val ok = right(act, ans)
                        if (act.scored) {
                            store.tally(kid, ok)
                            act.notion?.let { Raisonner.record(kid, store, it, LessonForms.baseForm(act), ok) }
                            if (ok && !again) firstTryOk.intValue++
                        }
                        when (act.type) {
                            "write" -> store.addWriting(kid, lesson.id, act.prompt, ans.text.trim())
                            "draw" -> {
                                val f = store.drawingFile(kid)
                                ans.draw.save(f)
                                store.addDrawing(kid, lesson.title, f, act.label ?: act.prompt)
                            }
                        }
                        if (ok) Fx.party() else {
                            Sfx.bad()
                            store.addError(kid, lesson.id, act.prompt, given(act, ans), act.expectedText())
                            if (missed.add(k)) queue.add(k)
                        }
                        verdict = ok
                    }
                } else {
                    Feedback(act, verdict == true)
                    Spacer(Modifier.height(12.dp))
                    BigButton(if (i + 1 < queue.size) "Continuer ➜" else "Voir mon résultat", Modifier.fillMaxWidth()) {
                        verdict = null; ans = Answer(); asked = false; i++
                    }
                }
            }
            Spacer(Modifier.height(40.dp))
        }
    }
}
