/*
 * Runs the child's daily maths practice: a progress bar of today's seconds against the goal, an
 * optional parent unlock panel, a "done" panel, a review prompt, then one series of questions.
 * MathsScreen owns the clock loop and the series counter. MathsRound is keyed on that counter, so
 * each new series starts with fresh remembered state. MathsRound draws questions, gates some
 * behind a "what are we looking for" step, and records answers and the final result in the store.
 * VisView draws each kind of Vis material and can step `lit` through its steps to count aloud.
 * BarPiece, BeadRow, PlaceRow and PackBox are its drawing helpers.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlin.random.Random

/** Les deux couleurs des billes : les groupes alternent rouge et bleu. */
val RED = Color(0xFFE5484D)
val BLUE = Color(0xFF2D7BE9)

/** Une bille ; [on] l'allume (comptée), sinon elle reste pâle quand un décompte est en cours. */
@Composable
fun Bead(size: Dp, color: Color = RED, on: Boolean = false, modifier: Modifier = Modifier) {
    // When `on` is false the border is zero width and transparent, so only the filled circle
    // shows. When it is true a 3 dp ring in a fixed highlight colour is added.
    Box(
        modifier.size(size).clip(CircleShape).background(color)
            .border(if (on) 3.dp else 0.dp, if (on) Color(0xFFFFD43B) else Color.Transparent, CircleShape)
    )
}

/**
 * Les maths du jour : des séries de [Maths.PER_ROUND] questions sur la notion du moment, d'abord
 * avec le matériel, puis le schéma, puis sans rien. Le temps passé à chercher (écran devant, doigt
 * actif) compte pour les minutes du jour ; une fois atteintes, le reste de l'accueil s'ouvre.
 */
@Composable
fun MathsScreen(kid: Kid, back: () -> Unit) {
    val store = LocalStore.current
    // Reading the store's version counter during composition subscribes this screen to it, so any
    // bump re-runs the body and re-reads minutes, lock state and reviews.
    store.version.intValue
    val (read, stop) = rememberReader()
    // Every spoken string passes through Maths.spoken before reaching the reader.
    val say: (String) -> Unit = { read(Maths.spoken(it)) }
    // Remembered per kid, so switching child builds a new MathClock and restarts the ticking
    // effect below.
    val clock = remember(kid) { MathClock(store, kid) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // L'horloge avance chaque seconde ; elle ne crédite que l'écran au premier plan.
    LaunchedEffect(clock) {
        while (true) {
            clock.tick(store.now(), lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
            // The tick comes before the delay, so the first second is counted as soon as the
            // screen appears. The loop stops only when the effect leaves composition and the delay
            // is cancelled.
            delay(1000)
        }
    }
    // Key of MathsRound below: incrementing it discards everything that round remembered
    // (question, score, index) and starts a new series.
    var round by remember { mutableIntStateOf(0) }
    var parent by remember { mutableStateOf(false) }
    // Set once ParentCheck succeeds and kept while this screen stays composed, so reopening the
    // panel skips the check.
    var parentOk by remember { mutableStateOf(false) }
    // « Continuer encore un peu » cache la fin des maths du jour.
    var more by remember { mutableStateOf(false) }
    // Une révision demandée par « Y aller ».
    var review by remember { mutableStateOf<Notion?>(null) }

    // Every exit path calls stop() before back() so speech does not continue on the next screen.
    // The Parent button only appears while store.mathsLocked(kid) is true.
    Screen("Mes maths", kid, { stop(); back() }, actions = {
        if (store.mathsLocked(kid)) TextButton({ parent = !parent }, content = MathsParentLabel)
    }) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().pointerInput(clock) { awaitPointerEventScope { touchLoop(clock, store) } }
                .padding(horizontal = 20.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Goal in seconds. For example, 10 minutes gives 600, and 450 seconds done fills the
            // bar to 0.75.
            val goal = store.mathMinutes(kid) * 60
            val done = store.mathSeconds(kid)
            LinearProgressIndicator(
                progress = { (done / goal.toFloat()).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth().height(12.dp).clip(RoundedCornerShape(50)),
                trackColor = kidColor(kid).copy(alpha = 0.16f),
            )
            // Capped at the goal and floored by integer division, so 450 s of a 600 s goal reads
            // "7 min sur 10", and overtime never shows more than the goal.
            Text("${minOf(done, goal) / 60} min sur ${goal / 60} aujourd'hui", Modifier.testTag("maths-time"),
                color = Pal.soft, fontSize = 16.sp)
            if (parent) {
                // Le parent peut lever le passage obligé pour la journée.
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Color.White).padding(16.dp)) {
                    // Lifting the lock closes the panel, stops speech and leaves the screen in one
                    // tap.
                    if (!parentOk) ParentCheck(store) { parentOk = true }
                    else OutlinedButton({ store.liftMaths(kid); parent = false; stop(); back() }, content = MathsUnlockForTodayLabel)
                }
            }
            // Once the day's maths are done, this panel replaces everything below. The early
            // return skips the review prompt, the series and the bottom spacer until "Continuer
            // encore un peu" sets `more`.
            if (store.mathDone(kid) && !more) {
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Pal.goodBg).padding(16.dp)
                        .testTag("maths-done"),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("Tes maths du jour sont faites ✓", color = Pal.good, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                    Text("Tout le reste est ouvert. Bravo !", fontSize = 18.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        BigButton("Retour") { stop(); back() }
                        OutlinedButton({ more = true }, content = MathsKeepGoingLabel)
                    }
                }
                return@Column
            }
            // Recomputed on every composition. The prompt is hidden while a review series is
            // already running.
            val due = Maths.reviewDue(store, kid)
            if (review == null && due != null) {
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Pal.rule).padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("À réviser : ${due.title}", Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // Setting the review and bumping the round together makes the rebuilt
                    // MathsRound start as a review of that notion.
                    TextButton({ review = due; round++ }, content = MathsStartReviewLabel)
                }
            }
            key(round) {
                // The `next` callback clears the review first, so the series after a review is
                // picked normally again.
                MathsRound(kid, review, say) { review = null; round++ }
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * Une série sur une notion : une révision de [Maths.REVIEW_Q] questions sans matériel, un
 * repérage de [Maths.SCAN_Q] questions la première fois, sinon [Maths.PER_ROUND] questions au
 * palier de l'enfant. [next] lance la série suivante.
 */
@Composable
private fun MathsRound(kid: Kid, review: Notion?, say: (String) -> Unit, next: () -> Unit) {
    val store = LocalStore.current
    // Seeded once per series from the store clock. Every draw in this series shares this
    // generator.
    val rnd = remember { Random(store.now()) }
    // Frozen for the whole series by remember: a review uses the requested notion, otherwise
    // Maths.pick chooses one.
    val notion = remember { review ?: Maths.pick(store, kid) }
    // True only outside reviews, and only while the store holds no scan result for this notion.
    val scan = review == null && store.mathScan(kid, notion.id) == null
    // Reviews and scans are fixed at phase 2. Otherwise Maths.phase decides once, and the phase
    // stays fixed for every question of the series.
    val phase = remember { if (review != null || scan) 2 else Maths.phase(store, kid, notion) }
    val total = when { review != null -> Maths.REVIEW_Q; scan -> Maths.SCAN_Q; else -> Maths.PER_ROUND }
    // Forms already drawn this series. They go to chooseForm so it can avoid repeats, and draw()
    // appends each new one.
    val used = remember { mutableStateListOf<String>() }
    // Chooses a form for the notion, using the phase, the forms the kid already gets right, the
    // used list and the random source, then builds a question from it.
    fun draw(): MathQ = Maths.chooseForm(notion, phase, store.mathFormsOk(kid, notion.id), used, rnd).make(phase, rnd)
        .also { used += it.form }
    // The initial draw happens once; later questions are drawn only by the Continuer button.
    var q by remember { mutableStateOf(draw()) }
    var i by remember { mutableIntStateOf(0) }
    var good by remember { mutableIntStateOf(0) }
    var sought by remember { mutableStateOf(false) }
    var seekWrong by remember { mutableStateOf(false) }
    // The value the child tapped, or null while the current question is unanswered.
    var answered by remember { mutableStateOf<Int?>(null) }

    Text(
        when { review != null -> "Révision : ${notion.title}"; scan -> "Repérage : ${notion.title}"; else -> notion.title },
        Modifier.testTag("maths-notion"), fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, color = kidColor(kid),
    )
    if (i >= total) {
        // Reviews and scans succeed only with every answer right; a normal series needs at least
        // Maths.ROUND_OK right.
        val ok = when { review != null -> good == total; scan -> good == total; else -> good >= Maths.ROUND_OK }
        // Keyed on Unit, so the store write and the celebration run once on entering the end
        // panel, not on each recomposition.
        LaunchedEffect(Unit) {
            when {
                review != null -> store.noteMathReview(kid, notion.id, ok)
                // A scan stores the raw score whatever it is. A normal series writes only on
                // success, and a failed one records nothing here.
                scan -> store.setMathScan(kid, notion.id, good)
                ok -> store.noteMathSuccess(kid, notion.id)
            }
            if (ok) Fx.party()
        }
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(if (ok) Pal.goodBg else Color.White)
                .padding(16.dp).testTag("maths-round-end"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("$good sur $total", fontSize = 26.sp, fontWeight = FontWeight.Black)
            Text(if (ok) "Bravo, c'est réussi !" else "On continue à s'entraîner, ça vient !", fontSize = 18.sp)
            Text(Maths.state(store, kid, notion), color = Pal.soft, fontSize = 15.sp)
            BigButton("Série suivante ➜", Modifier.fillMaxWidth()) { next() }
        }
        // Returning here keeps the question UI off screen for the end panel.
        return
    }
    Text("Question ${i + 1} sur $total", color = Pal.soft, fontSize = 16.sp)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            // The clue is shown only while a seek question still waits for its "what are we
            // looking for" answer.
            ClueText(q.prompt, if (q.seek != null && !sought) q.clue else null, 26.sp, Modifier.testTag("maths-q"))
        }
        TextButton({ say(q.prompt) }, content = MathsReadQuestionLabel)
    }
    // Keyed on the question index, so auto-reading happens once per question, and only if enabled
    // for this kid.
    LaunchedEffect(i) { if (store.autoRead(kid)) say(q.prompt) }
    q.vis?.let { VisView(it, say) }
    val seek = q.seek
    // A question with a seek target first asks what is being sought. The answer buttons stay
    // hidden (see the return below) until the right choice is tapped.
    if (seek != null && !sought) {
        // D'abord : que cherche-t-on ?
        Text("Que cherches-tu ?", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        q.seekChoices.forEach { c ->
            BigButton(c, Modifier.fillMaxWidth(), Pal.logic) {
                // A correct pick clears any earlier error message. A wrong pick shows it and plays
                // the error sound but does not count against the score.
                if (c == seek) { sought = true; seekWrong = false } else { seekWrong = true; Sfx.bad() }
            }
        }
        // Falls back to the prompt when the question has no clue.
        if (seekWrong) Text("Relis la question : « ${q.clue ?: q.prompt} »", color = Pal.bad, fontSize = 18.sp)
        return
    }
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        q.choices.forEach { c ->
            val color = when {
                // After an answer the correct choice turns good-coloured whatever was tapped, and
                // a wrong tapped choice turns bad-coloured. This branch comes first, so a correct
                // tap is never shown as wrong.
                answered != null && c == q.answer -> Pal.good
                answered == c -> Pal.bad
                else -> Pal.lessons
            }
            // Uses the question's display name for a value when one exists, otherwise the number
            // itself.
            BigButton(q.names[c] ?: c.toString(), Modifier.weight(1f).testTag("maths-choice"), color) {
                // Only the first tap per question counts; later taps neither rescore nor
                // re-record.
                if (answered != null) return@BigButton
                answered = c
                val ok = c == q.answer
                // Each answer is recorded per form and notion, which feeds mathFormsOk in later
                // draws.
                store.noteMathForm(kid, notion.id, q.form, ok)
                if (ok) { good++; Sfx.good() } else Sfx.bad()
            }
        }
    }
    // Nothing below is drawn until an answer exists.
    val a = answered ?: return
    val ok = a == q.answer
    Column(
        Modifier.fillMaxWidth().pop().clip(RoundedCornerShape(20.dp)).background(if (ok) Pal.goodBg else Pal.badBg).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(if (ok) cheer() else soft(), color = if (ok) Pal.good else Pal.bad, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        if (!ok) {
            Text("La bonne réponse : ${q.names[q.answer] ?: q.answer}", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(q.helpText, fontSize = 18.sp)
            // On a wrong answer the help material is shown with its own counting button.
            VisView(q.help, say)
        }
    }
    BigButton("Continuer ➜", Modifier.fillMaxWidth()) {
        // The index moves past the last question without drawing a new one. The next composition
        // sees i >= total and shows the end panel.
        i++
        if (i < total) { q = draw(); sought = false; seekWrong = false; answered = null }
    }
}

/** Une maquette : le matériel à compter, avec 🔊 pour compter avec la tablette. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun VisView(v: Vis, say: (String) -> Unit) {
    // -1 means nothing lit. Both states are keyed on the Vis, so a new picture resets them.
    var lit by remember(v) { mutableIntStateOf(-1) }
    var counting by remember(v) { mutableStateOf(false) }
    // Compter ensemble : chaque étape s'allume et se dit.
    LaunchedEffect(counting) {
        if (!counting) return@LaunchedEffect
        for (s in v.steps) { lit = s; say(s.toString()); delay(900) }
        counting = false
    }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Color.White).padding(14.dp).testTag("maths-vis"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        when (v) {
            is Vis.Groups -> FlowRow(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Running count of beads in earlier groups, passed as `before` so each group's
                // beads know their overall position.
                var seen = 0
                v.sizes.forEachIndexed { g, s ->
                    val before = seen
                    // Only in by-group mode: group g lights once `lit` reaches steps[g], and a
                    // group without a step never lights. For example, sizes [3,4] with steps [3,7]
                    // light the first group at 3 and the second at 7.
                    val on = v.byGroup && lit >= v.steps.getOrElse(g) { Int.MAX_VALUE }
                    FlowRow(
                        Modifier.border(2.dp, if (on) Color(0xFFFFD43B) else Pal.soft.copy(alpha = .4f), RoundedCornerShape(12.dp))
                            .padding(6.dp),
                        horizontalArrangement = Arrangement.spacedBy(3.dp), verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) { VisRowContent(s, before, g, v, lit) }
                    seen += s
                }
            }
            is Vis.Loose -> PackBox(v.n, say)
            is Vis.Frame -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // A ten frame, 2 rows of 5 cells, with cell index k from 0 to 9.
                for (r in 0 until 2) Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    for (c in 0 until 5) {
                        val k = r * 5 + c
                        Box(Modifier.size(44.dp).border(2.dp, Pal.soft, RoundedCornerShape(6.dp)), contentAlignment = Alignment.Center) {
                            // The first `filled` cells hold red beads. Counting adds highlighted
                            // blue beads after them: filled 6 with lit 2 fills cells 0–5 red, 6–7
                            // blue, and leaves 8–9 empty.
                            if (k < v.filled) Bead(30.dp)
                            else if (lit > 0 && k - v.filled < lit) Bead(30.dp, BLUE, on = true)
                        }
                    }
                }
            }
            is Vis.Place -> PlaceRow(v.h, v.t, v.u, "", lit)
            is Vis.Money -> PlaceRow(v.h, v.t, v.u, " €", lit)
            is Vis.Line -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
                // Draws mark+2 ticks from `start` in `step` increments. Start 10, step 5, mark 3
                // gives 10, 15, 20, 25, 30, with the arrow over 25.
                for (k in 0..v.mark + 1) {
                    val x = v.start + k * v.step
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(if (k == v.mark) "⬇" else " ", fontSize = 20.sp)
                        Box(Modifier.width(2.dp).height(16.dp).background(Pal.ink))
                        // La graduation sous la flèche reste à trouver.
                        Text(if (k == v.mark && lit < x) "?" else x.toString(), fontSize = 18.sp, fontWeight = FontWeight.Bold,
                            color = if (lit >= x) RED else Pal.ink)
                    }
                }
            }
            is Vis.Many -> Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                v.values.forEachIndexed { k, x ->
                    Column(Modifier.border(2.dp, Pal.soft.copy(alpha = .4f), RoundedCornerShape(12.dp)).padding(8.dp)) {
                        // The first three values are labelled A, B, C; any further one gets a
                        // blank label.
                        Text("ABC".getOrElse(k) { ' ' }.toString(), fontWeight = FontWeight.Black, fontSize = 20.sp)
                        // Either the number itself or its place-value pieces; 347 becomes 3
                        // hundreds, 4 tens and 7 units, with nothing lit.
                        if (v.numbers) Text(x.toString(), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        else PlaceRow(x / 100, x / 10 % 10, x % 10, "", -1)
                    }
                }
            }
            is Vis.Model -> {
                // The whole bar spans the full width and shows "?" when unknown is -1, that is,
                // when the total is the unknown.
                BarPiece(if (v.unknown == -1) "?" else v.total.toString(), 1f, Pal.lessons)
                Row(Modifier.fillMaxWidth()) {
                    v.parts.forEachIndexed { k, p ->
                        Box(Modifier.weight(p.coerceAtLeast(1).toFloat())) {
                            BarPiece(if (k == v.unknown) "?" else p.toString(), 1f, if (k % 2 == 0) RED else BLUE)
                        }
                    }
                }
            }
            is Vis.Rows -> {
                // Only the top row takes part in counting; the bottom row is always unlit.
                BeadRow(v.topName, v.top, RED, lit)
                BeadRow(v.bottomName, v.bottom, BLUE, -1)
            }
            is Vis.Compare -> {
                // At least 1, so the ratio below never divides by zero.
                val big = maxOf(v.a, v.b).coerceAtLeast(1)
                // Inconnu : la plus grande quantité ([unknownB]), la plus petite ([unknownSmall]), sinon l'écart.
                val gapUnknown = !v.unknownB && !v.unknownSmall
                Text(v.aName, fontWeight = FontWeight.Bold)
                BarPiece(if (v.unknownB) "?" else v.a.toString(), v.a / big.toFloat(), RED)
                Text(v.bName, fontWeight = FontWeight.Bold)
                Row(Modifier.fillMaxWidth()) {
                    // The second row shares the full width between b and, when a > b, a grey gap
                    // of a − b, so its end lines up with a's full bar. With a=7 and b=4, a fills
                    // the width, b takes 4/7 and the gap 3/7.
                    Box(Modifier.weight(v.b.coerceAtLeast(1).toFloat())) { BarPiece(if (v.unknownSmall) "?" else v.b.toString(), 1f, BLUE) }
                    if (v.a > v.b) Box(Modifier.weight((v.a - v.b).toFloat())) {
                        BarPiece(if (gapUnknown) "?" else (v.a - v.b).toString(), 1f, Color(0xFFDADDEA))
                    }
                }
            }
        }
        // The count button appears only when there are steps, and is disabled while a count runs.
        if (v.steps.isNotEmpty()) TextButton({ counting = true }, enabled = !counting) { Text("🔊 Compter ensemble", fontSize = 16.sp) }
    }
}

/** Une barre du schéma, de la part [frac] de la largeur. */
@Composable
private fun BarPiece(label: String, frac: Float, color: Color) {
    // The fraction is clamped to at least 5 %, so a zero value still draws a visible sliver.
    Box(
        Modifier.fillMaxWidth(frac.coerceIn(0.05f, 1f)).height(38.dp).padding(1.dp).clip(RoundedCornerShape(8.dp)).background(color),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black) }
}

/** Une rangée nommée de [n] billes ; les [lit] premières s'allument. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BeadRow(name: String, n: Int, color: Color, lit: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(name, Modifier.width(90.dp), fontWeight = FontWeight.Bold)
        // Beads with an index below `lit` are highlighted, so -1 leaves the whole row plain.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(3.dp)) { repeat(n) { Bead(22.dp, color, on = it < lit) } }
    }
}

/** Centaines (plaques), dizaines (barres) et unités (billes), en chiffres ou en euros. */
@Composable
private fun PlaceRow(h: Int, t: Int, u: Int, unit: String, lit: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
        // Pieces light in cumulative order. With h=2, t=3, u=4 and lit=225, both plates (100, 200)
        // and two bars (210, 220) light, but no bead, since the first needs 231.
        repeat(h) { k ->
            Box(Modifier.size(56.dp).clip(RoundedCornerShape(6.dp)).background(if (lit >= (k + 1) * 100) Color(0xFFFFD43B) else Pal.lessons),
                contentAlignment = Alignment.Center) { Text("100$unit", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp) }
        }
        repeat(t) { k ->
            Box(Modifier.width(if (unit.isEmpty()) 14.dp else 40.dp).height(56.dp).clip(RoundedCornerShape(4.dp))
                .background(if (lit >= h * 100 + (k + 1) * 10) Color(0xFFFFD43B) else RED),
                contentAlignment = Alignment.Center) { if (unit.isNotEmpty()) Text("10$unit", color = Color.White, fontSize = 11.sp) }
        }
        repeat(u) { k -> Bead(if (unit.isEmpty()) 16.dp else 26.dp, BLUE, on = lit >= h * 100 + t * 10 + k + 1) }
    }
}

/**
 * Les billes en vrac : chaque touche en range une dans la boîte, dix font une barre ; « Retirer »
 * ressort la dernière bille rangée.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PackBox(n: Int, say: (String) -> Unit) {
    // Loose beads, beads placed in the box, finished bars, and units. All four reset whenever n
    // changes, and PackExerciseFlowContent updates them as the loose beads are tapped.
    val loose = remember(n) { mutableIntStateOf(n) }
    val inBox = remember(n) { mutableIntStateOf(0) }
    val bars = remember(n) { mutableIntStateOf(0) }
    val units = remember(n) { mutableIntStateOf(0) }
    Text("Touche les billes pour faire des paquets de 10.", color = Pal.soft, fontSize = 16.sp)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        PackExerciseFlowContent(loose, inBox, bars, units, say)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        repeat(bars.intValue) { Box(Modifier.width(14.dp).height(60.dp).clip(RoundedCornerShape(4.dp)).background(RED)) }
        Row(Modifier.border(2.dp, Pal.soft, RoundedCornerShape(10.dp)).padding(6.dp), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            // The box shows placed beads plus units. When both are zero, a spacer keeps its
            // height.
            repeat(inBox.intValue + units.intValue) { Bead(20.dp, BLUE) }
            if (inBox.intValue + units.intValue == 0) Spacer(Modifier.size(20.dp))
        }
        // Returns one placed bead to the loose pile. It is offered only while the box is non-empty
        // and never touches bars or units.
        if (inBox.intValue > 0) OutlinedButton({ inBox.intValue -= 1; loose.intValue += 1 }, content = MathsRemoveFromBoxLabel)
    }
}
