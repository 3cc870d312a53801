package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/* ---------------- Écran : problèmes ---------------- */

@Composable
fun ProblemsScreen(kid: Kid, back: () -> Unit) {
    val store = LocalStore.current
    val ctx = LocalContext.current
    val (read, stop) = rememberReader()
    var run by remember { mutableIntStateOf(0) }
    // A new run key resets every per-series state below.
    key(run) {
        var n by remember { mutableIntStateOf(0) }
        var good by remember { mutableIntStateOf(0) }
        var easier by remember { mutableStateOf(false) }
        // The first problem of a series is always picked with easier off.
        var item by remember { mutableStateOf(Coach.next(kid, store, Problems.pick(kid, store, null), false)) }
        // Every answered item, right or wrong, in answer order. The summary samples are built from
        // it.
        val worked = remember { mutableStateListOf<Item>() }
        // 0 = listen, 1 = draw, 2 = choose, 3 = compute
        var step by remember { mutableIntStateOf(0) }
        var draw by remember { mutableStateOf(DrawState()) }
        var showHelp by remember { mutableStateOf(false) }
        var result by remember { mutableStateOf<Boolean?>(null) }

        if (n >= 4) {
            // Keyed on Unit, so the rewards are granted once per finished series. "Recommencer"
            // changes the run key, which gives a fresh effect for the next series.
            LaunchedEffect(Unit) {
                // Stars and earnings both equal the number of correct answers, from 0 to 4.
                store.addStars(kid, "problemes", good)
                store.earn(kid, good)
                Mission.mark(ctx, store, kid, "coach")
                // Three or four correct answers out of four trigger the big celebration.
                if (good >= 3) Fx.party(true)
            }
            Screen("Problèmes terminés", kid, back) { pad ->
                Column(
                    Modifier.padding(pad).fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("\ud83e\udde9", fontSize = 64.sp)
                    Text("$good problèmes réussis sur 4", fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
                    Text(
                        "Écouter, dessiner, choisir, calculer : tu as la bonne méthode !",
                        color = Pal.soft, fontSize = 20.sp, textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(16.dp))
                    // At most three worked skills, each with the forms already seen.
                    val samples = remember {
                        worked.groupBy { it.skill }.entries.take(3).map { (skill, items) ->
                            Coach.sample(skill, items.map { it.form }.toSet())
                        }
                    }
                    OtherWaysCard(kid, samples)
                    Spacer(Modifier.height(24.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        OutlinedButton(
                            onClick = { run++ },
                            modifier = Modifier.heightIn(min = 56.dp),
                            shape = RoundedCornerShape(18.dp)
                        ) { Text("Recommencer") }
                        BigButton("Retour") { back() }
                    }
                }
            }
        } else {
            // Remembered per series. It only writes state declared inside this key block, so the
            // first instance stays usable.
            val next = remember(kid, store) {
                {
                    // Count the answered problem first, because reaching 4 switches this screen to
                    // the summary branch on the next composition.
                    n++
                    item = Coach.next(kid, store, Problems.pick(kid, store, null), easier)
                    easier = false
                    step = 0
                    draw = DrawState()
                    showHelp = false
                    result = null
                }
            }
            // Restarts for each new problem. It waits half a second, then reads the statement if
            // auto-read is on for this kid. A newer n cancels a pending read.
            LaunchedEffect(n) {
                delay(500)
                if (store.autoRead(kid)) read(item.text)
            }
            // Asks for confirmation only once something has started, meaning a problem answered or
            // a step past listening. With n = 1 the message says 3 remain.
            val leave = rememberLeaveGuard(
                n > 0 || step > 0,
                "Arrêter les problèmes ?",
                "Il te reste ${4 - n} problèmes. Si tu arrêtes, ils ne comptent pas pour ta mission."
            ) {
                stop()
                back()
            }
            val scroll = rememberScrollState()
            // Each new problem or step scrolls back to the top.
            LaunchedEffect(n, step) { scroll.scrollTo(0) }
            Screen("Problème ${n + 1} sur 4", kid, leave) { pad ->
                Column(
                    Modifier.padding(pad).fillMaxSize().padding(horizontal = 20.dp).verticalScroll(scroll)
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        listOf("\ud83d\udc42 Écouter", "\ud83d\udd8d\ufe0f Dessiner", "\ud83e\udd14 Choisir", "\ud83d\udd22 Calculer")
                            .forEachIndexed { i, label ->
                                Text(
                                    label,
                                    Modifier.weight(1f)
                                        .clip(RoundedCornerShape(50))
                                        .background(if (i <= step) kidColor(kid) else Color.White)
                                        .padding(vertical = 8.dp),
                                    color = if (i <= step) Color.White else Pal.soft,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    textAlign = TextAlign.Center
                                )
                            }
                    }
                    Spacer(Modifier.height(14.dp))
                    Text(
                        item.text,
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Color.White).padding(16.dp),
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 38.sp
                    )
                    TextButton(onClick = { read(item.text) }) { Text("\ud83d\udd0a Réécouter") }
                    Spacer(Modifier.height(6.dp))
                    when (step) {
                        0 -> {
                            Text("Écoute bien. Qui ? Combien ? Qu'est-ce qui change ?", color = Pal.ink, fontSize = 20.sp)
                            Spacer(Modifier.height(12.dp))
                            BigButton("J'ai compris l'histoire \u279c", Modifier.fillMaxWidth()) { step = 1 }
                        }
                        1 -> {
                            Text("Dessine l'histoire : d'abord ce qu'il y a au début, puis ce qui change.", fontSize = 20.sp)
                            AutoReadConsigne(kid, "Dessine l'histoire : d'abord ce qu'il y a au début, puis ce qui change.", read, n)
                            Spacer(Modifier.height(8.dp))
                            DrawingPad(draw, Modifier.fillMaxWidth().height(330.dp).testTag("pb-draw"))
                            if (showHelp) {
                                Spacer(Modifier.height(8.dp))
                                Counters(item.help)
                            }
                            Spacer(Modifier.height(10.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                OutlinedButton(
                                    onClick = { showHelp = true },
                                    modifier = Modifier.weight(1f).heightIn(min = 56.dp),
                                    shape = RoundedCornerShape(18.dp)
                                ) { Text("Aide") }
                                BigButton(
                                    "J'ai dessiné \u279c",
                                    Modifier.weight(1f),
                                    enabled = draw.strokes.isNotEmpty() || showHelp
                                ) { step = 2 }
                            }
                        }
                        2 -> {
                            // Without a question step, go straight to computing.
                            item.ask?.let { ask ->
                                AskStep(kid, ask, read, n) { step = 3 }
                            } ?: run { step = 3 }
                        }
                        else -> {
                            // Blank when the item has no question step.
                            val after = item.ask?.after ?: ""
                            Text("Bien ! $after Calcule :", color = Pal.good, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(8.dp))
                            ItemAnswer(item, result) { ok, given ->
                                result = ok
                                Raisonner.record(kid, store, item.skill.id, item.form, ok)
                                worked.add(item)
                                // A miss stores the error under the skill's key and makes the next
                                // pick easier.
                                if (ok) {
                                    good++
                                    Fx.party()
                                } else {
                                    Sfx.bad()
                                    easier = true
                                    store.addError(kid, "coach-${item.skill.id}", item.text, given, item.expected)
                                }
                            }
                            // The correction and the next button appear only once an answer is
                            // given.
                            result?.let { ok ->
                                Spacer(Modifier.height(14.dp))
                                ItemCorrection(kid, item, ok)
                                Spacer(Modifier.height(12.dp))
                                BigButton(
                                    if (ok) "Problème suivant \u279c" else "J'ai compris \u279c",
                                    Modifier.fillMaxWidth()
                                ) {
                                    // Stop any reading before the next statement replaces this
                                    // one.
                                    stop()
                                    next()
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(40.dp))
                }
            }
        }
    }
}
