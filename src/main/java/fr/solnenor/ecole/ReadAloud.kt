/*
 * Lets a child pick a text and read it aloud while the device follows the speech, times the
 * reading and scores it in words per minute and accuracy. ReadAloudScreen lists the texts for the
 * child's level and shows ReadingPage in place of the list once one is chosen. ReadingPage holds
 * the per-text state and moves through the READY, LISTENING or MANUAL, and DONE phases. startVoice
 * and finishReading are plain functions that receive those state holders and the one-slot voice
 * array, so buttons and recognition callbacks update the same values. When no voice engine exists,
 * permission is refused or recognition reports an error, the page falls back to MANUAL, where a
 * parent taps the missed words; finishReading stores the run and ResultCard shows it.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import kotlin.math.max

@Composable
fun ReadAloudScreen(kid: Kid, back: () -> Unit) {
    val store = LocalStore.current
    val context = LocalContext.current
    // Reading the store's version counter makes this screen recompose after the store changes, so
    // the level and records shown below stay current.
    store.version.intValue
    val level = store.level(kid)
    // The text list is rebuilt only when the level changes; other recompositions reuse it.
    val texts = remember(level) { Fluence.texts(context, kid, level) }
    val active = remember { mutableStateOf<Fluence.ReadText?>(null) }
    val current = active.value
    // While a text is chosen, the reading page replaces the whole list; its back action clears the
    // choice and brings the list back.
    if (current != null) {
        ReadingPage(kid, current) { active.value = null }
        return
    }
    Screen("Lecture à voix haute", kid, back) { inner ->
        LazyColumn(
            Modifier.padding(inner).padding(horizontal = 20.dp),
            contentPadding = PaddingValues(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { FluenceCard(kid) }
            item {
                Text(
                    "Choisis un texte",
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 16.sp,
                )
            }
            // Each card opens the reading page for its text, and the word count comes from that
            // text's own word list.
            items(texts.size) { i ->
                val text = texts[i]
                SoftCard(tint = kidColor(kid), onClick = { active.value = text }) {
                    Row(
                        Modifier.padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("${text.emoji} ${text.title}", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                            Text("${text.words.size} mots", color = Pal.soft, fontSize = 14.sp)
                            // A best of zero stands for a text never read, so the record line
                            // appears only once a positive rate exists.
                            store.fluenceBest(kid, text.id).takeIf { it > 0 }?.let {
                                Text(
                                    "Ton record : $it mots par minute",
                                    color = Pal.good, fontWeight = FontWeight.Bold, fontSize = 13.sp,
                                )
                            }
                        }
                        Text("🎤", fontSize = 24.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun FluenceCard(kid: Kid) {
    val store = LocalStore.current
    val history = store.fluenceHistory(kid)
    val goal = Fluence.goal(kid)
    SoftCard(tint = kidColor(kid)) {
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                "Lis le texte à voix haute, la tablette t'écoute et compte les mots bien lus.",
                fontWeight = FontWeight.SemiBold, fontSize = 17.sp,
            )
            // The grade label follows kid.young, while the number comes from Fluence.goal.
            Text(
                "Objectif de fin de ${if (kid.young) "CE1" else "CM2"} : $goal mots par minute.",
                color = Pal.soft, fontSize = 15.sp,
            )
            if (history.isNotEmpty()) {
                // The last history entry is shown as the latest reading, and best is the highest
                // rate over the whole history.
                val last = history.last()
                val best = history.maxOf { it.wpm }
                Text(
                    "Dernière lecture : ${last.wpm} mots par minute · record : $best",
                    fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.testTag("fluence-last"),
                )
                // Rangée des dernières lectures
                Row(
                    Modifier.fillMaxWidth().height(70.dp).padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // Bars scale to the larger of the goal and the best run, so no bar overflows
                    // the row: with goal 90 and best 110, a 55 wpm run fills half the height.
                    val ceil = maxOf(goal, best)
                    // Only the ten most recent entries are drawn, and a bar takes the good colour
                    // once its rate reaches the goal.
                    history.takeLast(10).forEach { run ->
                        Box(
                            Modifier.weight(1f).fillMaxHeight(run.wpm / ceil.toFloat())
                                .clip(RoundedCornerShape(6.dp))
                                .background(if (run.wpm >= goal) Pal.good else kidColor(kid).copy(alpha = 0.7f)),
                        )
                    }
                }
            }
        }
    }
}

/** Page de lecture : la tablette écoute, suit le texte mot à mot,
 *  chronomètre, et propose le repli « un parent touche les mots »
 *  si la voix ne peut pas être suivie. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ReadingPage(kid: Kid, text: Fluence.ReadText, back: () -> Unit) {
    val store = LocalStore.current
    val context = LocalContext.current
    // Only the first component of the reader is used, the function that speaks a word aloud, which
    // is passed on to the result card.
    val (speak) = rememberReader()
    // Keyed on the text id, these holders start fresh whenever a different text is opened.
    val phase = remember(text.id) { mutableStateOf(Phase.READY) }
    val heard = remember(text.id) { mutableStateOf("") }
    val manualMissed = remember(text.id) { mutableStateOf(setOf<Int>()) }
    val manualMode = remember(text.id) { mutableStateOf(false) }
    val startedAt = remember(text.id) { mutableLongStateOf(0L) }
    val seconds = remember(text.id) { mutableIntStateOf(0) }
    val note = remember { mutableStateOf<String?>(null) }
    val result = remember(text.id) { mutableStateOf<Store.FluenceRun?>(null) }
    val newRecord = remember(text.id) { mutableStateOf(false) }
    // A one-slot array works as a mutable cell shared with startVoice, finishReading and the
    // recognition callbacks, so any of them can stop and clear the same running voice.
    val voice = remember { arrayOfNulls<Fluence.Voice>(1) }

    // Stops recognition when the text changes or the page leaves composition, so no callback keeps
    // writing into discarded state.
    DisposableEffect(text.id) { onDispose { voice[0]?.stop() } }

    // The alignment is recomputed on every new transcript; its pos, count and missed indices drive
    // the live colouring, the word counter and the final score.
    val alignment = remember(heard.value, text.id) { Fluence.align(text.words, heard.value) }

    // Permission is asked only when a voice engine exists and the microphone is not yet granted; a
    // refusal goes straight to manual mode with the clock started now.
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            startVoice(context, store, voice, note, phase, manualMode, startedAt, heard)
        } else {
            note.value = "Sans le micro, lis le texte à un parent : il touche les mots qui ont accroché."
            phase.value = Phase.MANUAL; manualMode.value = true; startedAt.longValue = store.now()
        }
    }

    // Le texte est entièrement entendu → terminer tout seul
    LaunchedEffect(alignment.pos) {
        // Only a listening run ends itself: in manual mode pos plays no part, and once DONE a
        // later change of pos does nothing.
        if (phase.value == Phase.LISTENING && alignment.pos >= text.words.size) {
            finishReading(voice, store, text, alignment, kid, startedAt, seconds, manualMode, manualMissed, newRecord, result, phase)
        }
    }
    // Chronomètre
    LaunchedEffect(phase.value) {
        // The effect restarts on each phase change and its loop stops once the phase leaves the
        // two timed states; ticking every half second keeps the display close to real time, e.g.
        // startedAt 10000 and now 75400 give 65 seconds.
        while (phase.value == Phase.LISTENING || phase.value == Phase.MANUAL) {
            seconds.intValue = ((store.now() - startedAt.longValue) / 1000).toInt()
            delay(500)
        }
    }

    // Leaving the page stops any running recognition before going back.
    Screen(text.title, kid, { voice[0]?.stop(); back() }) { inner ->
        Column(
            Modifier.padding(inner).padding(horizontal = 24.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            note.value?.let { InfoBox("tip", null, it) }

            // Résultat
            result.value?.let { run ->
                if (phase.value == Phase.DONE) {
                    // The card appears only in DONE; rereading clears the transcript, marks, mode,
                    // result and note and returns to READY for a new start.
                    ResultCard(
                        kid, run, record = newRecord.value, seconds = seconds.intValue, speak = speak,
                        again = {
                            heard.value = ""; manualMissed.value = emptySet(); manualMode.value = false
                            result.value = null; note.value = null; phase.value = Phase.READY
                        },
                        other = back,
                    )
                }
            }

            // Boutons
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                when (phase.value) {
                    Phase.READY -> {
                        BigButton("🎤 Je commence", onClick = {
                            if (Fluence.voice(context) == null) {
                                startVoice(context, store, voice, note, phase, manualMode, startedAt, heard)
                            } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                                == PackageManager.PERMISSION_GRANTED
                            ) {
                                startVoice(context, store, voice, note, phase, manualMode, startedAt, heard)
                            } else {
                                askMic.launch(Manifest.permission.RECORD_AUDIO)
                            }
                        }, modifier = Modifier.testTag("read-start"))
                        Text("Lis tranquillement, comme à l'école.", color = Pal.soft, fontSize = 16.sp)
                    }
                    Phase.LISTENING, Phase.MANUAL -> {
                        // Seconds are split into minutes and zero-padded seconds, so 65 shows as
                        // 1:05.
                        val m = seconds.intValue / 60; val s = seconds.intValue % 60
                        Text("⏱ $m:${"%02d".format(s)}", fontSize = 24.sp, fontWeight = FontWeight.Black,
                            modifier = Modifier.testTag("read-timer"))
                        // Finishing by hand uses the same path as the automatic end, scoring
                        // whatever alignment has been reached so far.
                        BigButton("J'ai fini", onClick = {
                            finishReading(voice, store, text, alignment, kid, startedAt, seconds, manualMode, manualMissed, newRecord, result, phase)
                        }, modifier = Modifier.testTag("read-done"))
                        if (phase.value == Phase.LISTENING) {
                            Text("Je t'écoute… ${alignment.count} mots", color = Pal.soft, fontSize = 16.sp)
                        } else {
                            Text("Le parent touche les mots qui ont accroché.", color = Pal.soft, fontSize = 16.sp)
                        }
                    }
                    Phase.DONE -> Unit
                }
            }

            // Mots du texte, suivis en direct
            FlowRow(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Color.White).padding(20.dp)
                    .testTag("read-words"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // In manual mode only the parent's marks count as missed and no word is coloured
                // as read; otherwise words before pos count as read and the alignment supplies the
                // missed ones, and missed wins over read.
                val missedNow = if (manualMode.value) manualMissed.value else alignment.missed().toSet()
                text.words.forEachIndexed { i, word ->
                    val isMissed = i in missedNow
                    val isRead = !manualMode.value && i < alignment.pos
                    Text(
                        word,
                        // En mode manuel, le parent touche un mot pour le marquer (ou le démarquer)
                        modifier = if (phase.value == Phase.MANUAL) Modifier.clickable {
                            // Tapping toggles the word's index in the set, so a second tap removes
                            // a mark made by mistake.
                            manualMissed.value = if (isMissed) manualMissed.value - i else manualMissed.value + i
                        } else Modifier,
                        color = when {
                            isMissed -> Pal.bad
                            isRead -> kidColor(kid)
                            else -> Pal.ink
                        },
                        fontSize = 24.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * Starts speech following, or falls back to manual mode with a note when the device offers no
 * voice engine; every fallback resets the start time so the timer counts from the switch.
 */
private fun startVoice(
    context: android.content.Context,
    store: Store,
    voice: Array<Fluence.Voice?>,
    note: MutableState<String?>,
    phase: MutableState<Phase>,
    manualMode: MutableState<Boolean>,
    startedAt: MutableLongState,
    heard: MutableState<String>,
) {
    val v = Fluence.voice(context)
    if (v == null) {
        note.value = "Cette tablette ne sait pas suivre la voix. Lis le texte à un parent : il touche les mots qui ont accroché."
        phase.value = Phase.MANUAL; manualMode.value = true; startedAt.longValue = store.now()
        return
    }
    // The voice is stored before starting so the error callback and finishReading can stop it.
    voice[0] = v
    // The transcript and clock are reset before the phase becomes LISTENING, so the timer and
    // alignment begin from zero.
    heard.value = ""; startedAt.longValue = store.now(); phase.value = Phase.LISTENING
    // The first callback replaces the transcript with each value it receives; the second, given an
    // error message, moves to manual mode, clears the transcript, restarts the clock and stops and
    // releases the voice.
    v.start({ heard.value = it }, { msg ->
        note.value = "$msg Lis le texte à un parent : il touche les mots qui ont accroché."
        phase.value = Phase.MANUAL; manualMode.value = true; heard.value = ""
        startedAt.longValue = store.now(); voice[0]?.stop(); voice[0] = null
    })
}

/**
 * Scores the run from either the parent's marks or the alignment, stores it, updates rewards and
 * moves the page to DONE.
 */
private fun finishReading(
    voice: Array<Fluence.Voice?>,
    store: Store, text: Fluence.ReadText, alignment: Fluence.Alignment, kid: Kid,
    startedAt: MutableLongState, seconds: MutableIntState, manualMode: MutableState<Boolean>,
    manualMissed: MutableState<Set<Int>>, newRecord: MutableState<Boolean>,
    result: MutableState<Store.FluenceRun?>, phase: MutableState<Phase>,
) {
    // Recognition is stopped first so no later transcript changes the alignment after scoring.
    voice[0]?.stop(); voice[0] = null
    // Elapsed time is held at one second or more, so a rate is never computed over zero seconds.
    val elapsed = ((store.now() - startedAt.longValue) / 1000).toInt().coerceAtLeast(1)
    seconds.intValue = elapsed
    val missed = if (manualMode.value) manualMissed.value.toList() else alignment.missed()
    // Manual mode counts every unmarked word as read out of the whole text, e.g. 50 words with 5
    // marked give 45 of 50; with the voice only words up to pos count, so pos 40 and count 36 give
    // 90 percent, and max keeps the divisor at least 1.
    val read = if (manualMode.value) text.words.size - manualMissed.value.size else alignment.count
    val total = if (manualMode.value) text.words.size else max(alignment.pos, 1)
    // The best is read before the new run is added, so the comparison is against the previous
    // record.
    val best = store.fluenceBest(kid, text.id)
    // Missed words are looked up by index, stripped of surrounding punctuation, emptied ones
    // dropped, duplicates removed and capped at twelve for the result card.
    val run = Store.FluenceRun(
        store.dayNumber(),
        text.id,
        wpm = Fluence.wpm(read, elapsed),
        acc = (read * 100 / total).coerceIn(0, 100),
        missed = missed.map { text.words[it] }
            .map { it.trim(',', '.', '!', '?', ';', ':', '«', '»', '"', '…') }
            .filter { it.isNotEmpty() }.distinct().take(12),
    )
    store.addFluence(kid, run)
    // Ninety percent accuracy is the threshold both for a successful reading and for the reward of
    // 2 instead of 1.
    store.record(kid, "lecture", run.acc >= 90)
    store.earn(kid, if (run.acc >= 90) 2 else 1)
    // A first reading never counts as a new record, because the previous best must be above zero.
    newRecord.value = run.wpm > best && best > 0
    result.value = run
    phase.value = Phase.DONE
    // The final call runs only for a new record or when the rate reaches the goal.
    if (newRecord.value || run.wpm >= Fluence.goal(kid)) Fx.party(true)
}

/**
 * Shows the scored run, the progress toward the year-end goal, the missed words to listen to, and
 * actions to reread or pick another text.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ResultCard(
    kid: Kid,
    run: Store.FluenceRun,
    record: Boolean,
    seconds: Int,
    speak: (String) -> Unit,
    again: () -> Unit,
    other: () -> Unit,
) {
    val goal = Fluence.goal(kid)
    SoftCard(modifier = Modifier.testTag("read-result"), tint = if (run.wpm >= goal) Pal.good else kidColor(kid)) {
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("${run.wpm} mots par minute", fontSize = 34.sp, fontWeight = FontWeight.Black, color = Pal.ink)
            Text(
                "${run.acc} % des mots bien lus, en ${seconds / 60} min ${seconds % 60} s" +
                    if (record) " · nouveau record ! 🏅" else "",
                fontSize = 18.sp, fontWeight = FontWeight.Bold,
            )
            // Progress is the rate over the goal, capped at full: 72 wpm against a goal of 90
            // fills 0.8 of the bar, and the text below asks for 18 more.
            LinearProgressIndicator(
                progress = { (run.wpm / goal.toFloat()).coerceAtMost(1f) },
                modifier = Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(50)),
                color = if (run.wpm >= goal) Pal.good else kidColor(kid),
                trackColor = kidColor(kid).copy(alpha = 0.15f),
            )
            Text(
                if (run.wpm >= goal)
                    "Tu lis déjà comme un élève de fin d'année, bravo !"
                else
                    "Encore ${goal - run.wpm} mots par minute pour l'objectif de fin d'année. Chaque lecture te fait progresser.",
                color = Pal.soft, fontSize = 16.sp,
            )
            if (run.missed.isNotEmpty()) {
                Text(
                    "Les mots qui ont accroché (touche pour les écouter) :",
                    fontWeight = FontWeight.Bold, fontSize = 16.sp,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each missed word is tappable and passed to the speak function so the child
                    // can hear it.
                    run.missed.forEach { mot ->
                        Box(
                            Modifier.clip(RoundedCornerShape(14.dp)).background(Pal.bad.copy(alpha = 0.08f))
                                .clickable { speak(mot) }.padding(horizontal = 12.dp, vertical = 8.dp),
                        ) {
                            Text(mot, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                BigButton("Relire ce texte", onClick = again, modifier = Modifier.testTag("read-again"))
                TextButton(onClick = other) {
                    Text("← Un autre texte", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
