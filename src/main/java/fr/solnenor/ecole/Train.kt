/*
 * Builds the training menu and two training sessions: a French quiz and a dictation. It also holds
 * helpers that gate, grade and describe quiz answers. Each session wraps its state in key(round),
 * so bumping round from the summary discards every remembered value inside and starts a new round.
 * An index i walks the round's list, and once it reaches the end the summary screen replaces the
 * questions. That summary awards stars and marks the mission in a LaunchedEffect that runs once.
 * Wrong answers go to the store's error log, and the dictation turns per-word correctness flags
 * into red words on screen.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// Menu des entraînements ; l'entraînement de Français n'est proposé que s'il
// existe des sujets au niveau de l'enfant.
@Composable
fun TrainMenu(kid: Kid, go: (Dest) -> Unit, back: () -> Unit) {
    val store = LocalStore.current
    // The value is read and thrown away so that this composable recomposes whenever the store's
    // version changes.
    store.version.intValue
    val context = LocalContext.current
    // Keyed on the kid's level, so the topic lookup runs again only when the level changes, not on
    // every recomposition.
    val french = remember(store.level(kid)) {
        FrenchCoach.topics(kid, store, Content.get(context), true).isNotEmpty()
    }
    Screen("Mes entraînements", kid, back) {
        BoxWithConstraints(Modifier.padding(it).padding(horizontal = 20.dp)) {
            // TrainGridContent returns a function that is called here with the BoxWithConstraints
            // scope, so the grid can use the measured constraints.
            TrainGridContent(go, kid, french, store)(this)
        }
    }
}

// Vrai quand l'enfant a assez répondu pour pouvoir valider.
private fun ready(act: Act, a: Answer): Boolean = when (act.type) {
    "input" -> a.text.isNotBlank()
    "choice" -> a.choice >= 0
    "sort" -> a.sorted.size == act.items.size
    else -> true
}

/**
 * Unknown activity types count as right. For "sort", this indexes a.sorted by item, which relies
 * on ready having confirmed one entry per item before the Valider button was enabled. For example,
 * with choice 2 and act.answer 2 the result is true.
 */
private fun right(act: Act, a: Answer): Boolean = when (act.type) {
    "input" -> act.accepts(a.text)
    "choice" -> a.choice == act.answer
    "sort" -> act.items.indices.all { a.sorted[it] == act.items[it].bin }
    else -> true
}

// La réponse donnée, sous forme lisible pour le carnet d'erreurs.
private fun given(act: Act, a: Answer): String = when (act.type) {
    "choice" -> act.choices.getOrNull(a.choice).orEmpty()
    "sort" -> act.items.indices.filter { a.sorted[it] != act.items[it].bin }
        .joinToString { act.items[it].text } + " mal rangés"
    else -> a.text.trim()
}

// Un entraînement de Français : une série de questions tirées des leçons
// du niveau de l'enfant.
@Composable
fun FrenchCoachScreen(kid: Kid, back: () -> Unit) {
    val store = LocalStore.current
    val context = LocalContext.current
    // Only the first component of the reader is used; here it speaks the given text.
    val (playVoice) = rememberReader()
    var round by remember { mutableIntStateOf(0) }
    // Every remember below restarts when round changes, which draws a new queue and resets the
    // index, score, answer and missed list.
    key(round) {
    // Remembered so the same queue lasts the whole round; without it, each recomposition would
    // call FrenchCoach.session again.
    val queue = remember { FrenchCoach.session(kid, store, Content.get(context)) }
    var i by remember { mutableIntStateOf(0) }
    var good by remember { mutableIntStateOf(0) }
    var result by remember { mutableStateOf<Boolean?>(null) }
    var ans by remember { mutableStateOf(Answer()) }
    val missed = remember { mutableStateListOf<String>() }

    // An empty queue lands here immediately, showing 0 out of 0 with no reward.
    if (i >= queue.size) {
        // Runs once when the summary enters composition, so the rewards are not granted again on
        // recomposition. Stars use integer division: 10 good answers give 3 stars, and 2 give 0.
        LaunchedEffect(Unit) {
            if (queue.isNotEmpty()) {
                store.addStars(kid, "coach", good / 3)
                store.earn(kid, good / 3)
                Mission.mark(context, store, kid, "coach")
                if (good >= 8) Fx.party(true)
            }
        }
        Screen("Entraînement terminé", kid, back) {
            Column(
                Modifier.padding(it).fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("✏️", fontSize = 64.sp)
                Text("$good bonnes réponses sur ${queue.size}", fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
                Text(if (good >= 8) "Tu deviens très fort" + (if (kid.young) "e" else "") + " !" else "Chaque entraînement te fait progresser.", color = Pal.soft, fontSize = 20.sp)
                if (missed.isNotEmpty()) {
                    Spacer(Modifier.height(16.dp))
                    // distinct lists a lesson only once, even if several of its questions were
                    // missed.
                    InfoBox("tip", "À revoir", missed.distinct().joinToString("\n") { "• $it" })
                }
                Spacer(Modifier.height(20.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Incrementing round restarts the key block above with a new queue.
                    OutlinedButton(onClick = { round += 1 }, modifier = Modifier.heightIn(min = 56.dp), shape = RoundedCornerShape(18.dp)) { Text("🔁 Nouvel entraînement", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
                    BigButton("Retour") { back() }
                }
            }
        }
        // Returns here so no question is drawn once the queue is done.
        return
    }

    val item = queue[i]
    val act = item.act

    // The leave confirmation applies only once the child has answered or moved past the first
    // question. The remaining count is queue.size - i, for example 7 when i is 3 of 10.
    Screen("Français", kid, rememberLeaveGuard(i > 0 || result != null, "Arrêter l'entraînement ?", "Il te reste ${queue.size - i} questions. Si tu arrêtes, l'entraînement ne compte pas pour ta mission.", back)) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().padding(horizontal = 20.dp).verticalScroll(rememberScrollState())) {
            // Progress counts answered questions: 0 on the first question and 0.9 on the last of
            // ten. It never reaches 1 here, because i == size shows the summary instead.
            LinearProgressIndicator(
                progress = { i / queue.size.toFloat() },
                modifier = Modifier.fillMaxWidth().height(12.dp).clip(RoundedCornerShape(50)),
                trackColor = kidColor(kid).copy(alpha = 0.16f)
            )
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Pill(item.topic.lesson.title, MaterialTheme.colorScheme.primary)
                Spacer(Modifier.weight(1f))
                // Reads the prompt and, when present, the example, joined with ". "; listOfNotNull
                // drops a null example.
                TextButton(onClick = { playVoice(listOfNotNull(act.prompt, act.example).joinToString(". ")) }) { Text("🔊 Lire") }
            }
            // Same spoken text as the 🔊 button, with the question index passed along.
            AutoReadConsigne(kid, listOfNotNull(act.prompt, act.example).joinToString(". "), playVoice, i)
            Spacer(Modifier.height(12.dp))
            Text(act.prompt, fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp)
            if (act.example != null) Text(act.example, modifier = Modifier.padding(top = 6.dp), color = Pal.soft, fontSize = 17.sp)
            Spacer(Modifier.height(18.dp))

            ActivityView(kid, act, ans, result)

            Spacer(Modifier.height(18.dp))
            if (result == null) {
                // Enabled only once ready accepts the answer. One click grades the answer, records
                // the skill result and, on failure, logs the lesson, prompt, given answer and
                // expected text. Setting result then swaps this button for the feedback panel, so
                // the answer cannot be graded twice.
                BigButton("Valider", Modifier.fillMaxWidth(), enabled = ready(act, ans)) {
                    val ok = right(act, ans)
                    store.record(kid, item.topic.skill, ok)
                    if (ok) {
                        good++
                        Fx.party()
                    } else {
                        Sfx.bad()
                        // The lesson title, not the question, feeds the "À revoir" list on the
                        // summary.
                        missed.add(item.topic.lesson.title)
                        store.addError(kid, item.topic.lesson.id, act.prompt, given(act, ans), act.expectedText())
                    }
                    result = ok
                }
            } else {
                Column(
                    Modifier.fillMaxWidth().pop().clip(RoundedCornerShape(20.dp))
                        .background(if (result == true) Pal.goodBg else Pal.badBg).padding(16.dp)
                ) {
                    Text(if (result == true) cheer() else soft(), color = if (result == true) Pal.good else Pal.bad, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                    // For sort activities, the expected answer line is not shown; only the verdict
                    // and any explanation appear.
                    if (result == false && act.type != "sort") Text("La bonne réponse : ${act.expectedText()}", modifier = Modifier.padding(top = 6.dp), fontSize = 19.sp, fontWeight = FontWeight.Bold)
                    if (act.explain != null) Text(act.explain, modifier = Modifier.padding(top = 6.dp), fontSize = 18.sp)
                }
                Spacer(Modifier.height(12.dp))
                // ans is reset together with i, so the next activity starts with no leftover text,
                // choice or sorting.
                BigButton("Continuer ➜", Modifier.fillMaxWidth()) { result = null; ans = Answer(); i++ }
            }
            Spacer(Modifier.height(40.dp))
        }
    }
    }
}

// --- Dictée -----------------------------------------------------------------

@Composable
fun DictationScreen(kid: Kid, back: () -> Unit) {
    val store = LocalStore.current
    val context = LocalContext.current
    // One player per screen, built from the application context and released by the onDispose
    // below when the screen leaves composition.
    val player = remember { DictationPlayer(context.applicationContext) }
    DisposableEffect(Unit) { onDispose { player.release() } }
    // level = niveau servi ; sentences = phrases de ce niveau.
    val (level, sentences) = remember { Dictation.set(context, kid, store.level(kid)) }
    var round by remember { mutableIntStateOf(0) }
    key(round) {
        // session holds indices into sentences, picked from the stored dictation state for this
        // level.
        val session = remember { Dictation.pick(store.dictationState(kid, level), sentences.size) }
        var i by remember { mutableIntStateOf(0) }
        var perfect by remember { mutableIntStateOf(0) }
        var text by remember { mutableStateOf("") }
        var tries by remember { mutableIntStateOf(0) }
        var check by remember { mutableStateOf<Dictation.Check?>(null) }
        var revealed by remember { mutableStateOf(false) }

        // An empty session shows 0 out of 0 and awards nothing.
        if (i >= session.size) {
            // Runs once per summary. Stars are perfect / 2: 5 perfect sentences give 2. Stars are
            // filed under "dictee", but the mission marked is "coach", like the French quiz.
            LaunchedEffect(Unit) {
                if (session.isNotEmpty()) {
                    store.addStars(kid, "dictee", perfect / 2)
                    store.earn(kid, perfect / 2)
                    Mission.mark(context, store, kid, "coach")
                    if (perfect >= 4) Fx.party(true)
                }
            }
            Screen("Dictée terminée", kid, back) {
                Column(
                    Modifier.padding(it).fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("🎧", fontSize = 64.sp)
                    Text("$perfect phrases sans faute sur ${session.size}", fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
                    Text(if (perfect >= 4) "Bravo, quelle orthographe !" else "Les phrases à revoir reviendront la prochaine fois.",
                        color = Pal.soft, fontSize = 20.sp)
                    Spacer(Modifier.height(24.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        // round++ restarts the key block, picking a new session from the same
                        // sentences.
                        OutlinedButton(onClick = { round++ }, modifier = Modifier.heightIn(min = 56.dp), shape = RoundedCornerShape(18.dp)) {
                            Text("🔁 Nouvelle dictée", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        }
                        BigButton("Retour") { back() }
                    }
                }
            }
            return
        }

        // Looks up the sentence through the session's index list, not directly by i.
        val sentence = sentences[session[i]]

        // La première audition se lance seule, après un petit délai.
        LaunchedEffect(i) { delay(500); player.say(sentence, false) }

        // Guards leaving once a sentence has been attempted or passed. Its exit path stops the
        // player first, so audio does not continue after going back.
        val studierGarde = rememberLeaveGuard(i > 0 || tries > 0,
            "Arrêter la dictée ?", "Il te reste ${session.size - i} phrases. Si tu arrêtes, la dictée ne compte pas pour ta mission.",
            { player.stop(); back() })

        Screen("Dictée", kid, studierGarde) { pad ->
            Column(Modifier.padding(pad).fillMaxSize().padding(horizontal = 20.dp).verticalScroll(rememberScrollState())) {
                LinearProgressIndicator(
                    progress = { i / session.size.toFloat() },
                    modifier = Modifier.fillMaxWidth().height(12.dp).clip(RoundedCornerShape(50)),
                    trackColor = kidColor(kid).copy(alpha = 0.16f),
                )
                Spacer(Modifier.height(10.dp))
                Text("Phrase ${i + 1} sur ${session.size}", color = Pal.soft)
                Spacer(Modifier.height(10.dp))
                Text("Écoute bien la phrase, puis écris-la.", fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))

                // Deux vitesses : normale et lente.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    BigButton("🔊  Écouter", Modifier.weight(1f), color = Pal.stories) {
                        player.say(sentence, false)
                    }
                    BigButton("🐢  Lentement", Modifier.weight(1f), color = Pal.discover) {
                        // true asks the player for the slow reading.
                        player.say(sentence, true)
                    }
                }

                Spacer(Modifier.height(14.dp))
                // Once revealed, the text is frozen twice over: edits are ignored and the field is
                // read-only, so the final correction matches what was graded. Autocorrect is off
                // so the keyboard does not fix the child's spelling.
                OutlinedTextField(
                    value = text, onValueChange = { if (!revealed) text = it },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 110.dp).testTag("dictee"),
                    readOnly = revealed,
                    textStyle = LocalTextStyle.current.copy(fontSize = if (kid.young) 28.sp else 24.sp, lineHeight = 36.sp),
                    placeholder = { Text("Écris la phrase ici…") },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Text,
                    ),
                )

                Spacer(Modifier.height(14.dp))
                // Correction mot à mot : les mots faux ressortent en rouge.
                if (check != null && !revealed) {
                    // Shown only between a failed first try and the retry. A perfect try or a
                    // second failure sets revealed, which hides this panel.
                    Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Pal.tip).padding(16.dp)
                    ) {
                        Text(if (check!!.wrong == 1) "Presque ! Il reste 1 mot à corriger." else
                            "Il reste ${check!!.wrong} mots à corriger.",
                            color = Pal.tipLine, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                        // Le texte de l'enfant, mot par mot ; un mot raté passe en rouge souligné.
                        Text(buildAnnotatedString {
                            // Splits on runs of whitespace and drops empties, so "  le   chat "
                            // becomes ["le", "chat"], aligned with what marks expects.
                            val shown = text.trim().split("\\s+".toRegex()).filter { it.isNotEmpty() }
                            // Maps the checker's word flags onto the displayed words; flags past
                            // the array's end count as right.
                            val ok = marks(shown, check!!.givenOk)
                            shown.forEachIndexed { k, w ->
                                if (ok[k]) { append(w) } else {
                                    withStyle(SpanStyle(color = Pal.bad, fontWeight = FontWeight.Black,
                                        textDecoration = TextDecoration.Underline)) {
                                        append(w)
                                    }
                                }
                                append(" ")
                            }
                        }, modifier = Modifier.padding(top = 6.dp), fontSize = 22.sp, lineHeight = 32.sp)
                        // Plus de fautes attendues que données : un mot a sans doute été oublié.
                        val missing = check!!.expectedOk.count { !it } - check!!.givenOk.count { !it }
                        // Example: if the expected side has 3 wrong words and the given side 2,
                        // the difference of 1 shows the hint.
                        if (missing > 0) {
                            Text("Il manque peut-être un mot : réécoute la phrase.",
                                modifier = Modifier.padding(top = 4.dp), color = Pal.soft, fontSize = 16.sp)
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                }

                if (!revealed) {
                    // The label changes after the first attempt to signal a correction round.
                    val cta = if (tries == 0) "Valider" else "Valider ma correction"
                    BigButton(cta, Modifier.fillMaxWidth(), enabled = text.isNotBlank()) {
                        // The text is captured once so that the check, the error log and the
                        // display all use the same string.
                        val have = text
                        val result = Dictation.check(sentence, have)
                        check = result
                        tries++
                        if (tries == 1) {
                            // Only the first attempt updates the skill record, the stored
                            // dictation state and the error log; the retry is practice only.
                            store.record(kid, "dictee", result.perfect)
                            store.setDictation(kid, level, session[i], sentences.size, result.perfect)
                            if (!result.perfect) store.addError(kid, "dictee", "Dictée", have.trim(), sentence)
                        }
                        if (result.perfect) {
                            // A sentence fixed on the second try is revealed as correct but does
                            // not add to perfect, so it earns no stars.
                            if (tries == 1) perfect++
                            revealed = true
                            Fx.party()
                        } else {
                            Sfx.bad()
                            // At most two attempts: a second miss reveals the right sentence.
                            if (tries >= 2) revealed = true
                        }
                    }
                } else {
                    // Correction définitive : la phrase juste, les fautes en rouge.
                    Column(
                        Modifier.fillMaxWidth().pop()
                            .clip(RoundedCornerShape(20.dp))
                            .background(if (check?.perfect == true) Pal.goodBg else Pal.badBg)
                            .padding(16.dp)
                    ) {
                        // Three outcomes: perfect on the first try, perfect after correction, or
                        // still wrong after two tries.
                        Text(when {
                            check?.perfect == true && tries == 1 -> "Sans faute, bravo !"
                            check?.perfect == true -> "C'est corrigé, bien joué !"
                            else -> "Regarde la phrase juste :"
                        }, color = if (check?.perfect == true) Pal.good else Pal.bad, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                        // The reference is split on single spaces, and its flags come from
                        // expectedOk. If check is null, the empty array makes marks treat every
                        // word as right.
                        val words = sentence.split(" ")
                        val ok = marks(words, check?.expectedOk ?: BooleanArray(0))
                        Text(buildAnnotatedString {
                            words.forEachIndexed { k, w ->
                                if (ok[k]) { append(w) } else {
                                    withStyle(SpanStyle(color = Pal.bad, fontWeight = FontWeight.Black)) { append(w) }
                                }
                                append(" ")
                            }
                        }, modifier = Modifier.padding(top = 6.dp), fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp)
                    }
                    Spacer(Modifier.height(12.dp))
                    BigButton("Suivant ➜", Modifier.fillMaxWidth()) {
                        // Audio stops and every per-sentence value is reset before i++. The new i
                        // restarts the auto-play effect for the next sentence.
                        player.stop()
                        text = ""; tries = 0; check = null; revealed = false; i++
                    }
                }
                Spacer(Modifier.height(40.dp))
            }
        }
    }
}

// Pour chaque mot affiché : vrai si tous les mots qu'il couvre (au sens de
// Dictation.words) sont marqués justes ; un index hors du tableau compte pour juste.
private fun marks(shown: List<String>, ok: BooleanArray): BooleanArray = BooleanArray(shown.size) { k ->
    val before = shown.take(k).sumOf { Dictation.words(it).size }
    (0 until Dictation.words(shown[k]).size).all { ok.getOrElse(before + it) { true } }
}
