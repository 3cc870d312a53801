/*
 * Holds four learning screens and two helpers; each keeps its progress in remembered Compose state
 * and writes outcomes (stars, errors, records, reviews) through the store from LocalStore.
 * ProblemsScreen runs a series of four word problems in the steps listen, draw, choose, compute,
 * and shows a summary at the end. TracingScreen scores a finger tracing against a letter model
 * drawn with a typeface. TablesScreen runs a 60-second multiplication match driven by a timer
 * coroutine. Cap6Screen shows the last result, then hands a question session to QuestionRunner;
 * QuestionRunner calls onDone once after the last question and Cap6Result lists the lessons that
 * are sure and those to revisit.
 */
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
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntSize
import android.os.SystemClock
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.material3.MaterialTheme

/* ---------------- Écran : problèmes ---------------- */

@Composable
fun ProblemsScreen(kid: Kid, back: () -> Unit) {
    // Every persistent write on this screen goes through this store: stars, earnings, skill
    // records and logged errors.
    val store = LocalStore.current
    val ctx = LocalContext.current
    // The first function reads the given text aloud (auto-read and the 🔊 button). The second is
    // called before leaving or moving to the next problem, so reading stops.
    val (read, stop) = rememberReader()
    // Only the "Recommencer" button increments this counter. The new key below drops every state
    // remembered inside it, so a fresh series of four starts from zero.
    var run by remember { mutableIntStateOf(0) }
    // A new run key resets every per-series state below.
    key(run) {
        // Counts finished problems. Values 0 to 3 show the problem view; reaching 4 switches this
        // block to the summary.
        var n by remember { mutableIntStateOf(0) }
        var good by remember { mutableIntStateOf(0) }
        // Set after a wrong answer so the next Coach.next call gets true. The next() lambda clears
        // it again, so only the problem right after a mistake is eased.
        var easier by remember { mutableStateOf(false) }
        // The first problem of a series is always picked with the eased flag false.
        var item by remember { mutableStateOf(Coach.next(kid, store, Problems.pick(kid, store, null), false)) }
        // Gets every answered item, right or wrong, in answer order. The summary groups it by
        // skill.
        val worked = remember { mutableStateListOf<Item>() }
        // 0 = listen, 1 = draw, 2 = choose, 3 = compute
        var step by remember { mutableIntStateOf(0) }
        // Replaced with a fresh DrawState for each problem, so strokes never carry over.
        var draw by remember { mutableStateOf(DrawState()) }
        var showHelp by remember { mutableStateOf(false) }
        // Stays null until the learner answers, then holds whether the answer was right. The
        // correction panel and the next button appear only when it is non-null.
        var result by remember { mutableStateOf<Boolean?>(null) }

        if (n >= 4) {
            // Keyed on Unit, so the rewards are recorded once per series while the summary stays
            // shown. "Recommencer" changes the key, and the next series records again.
            LaunchedEffect(Unit) {
                store.addStars(kid, "problemes", good)
                store.earn(kid, good)
                Mission.mark(ctx, store, kid, "coach")
                // Three or four correct answers out of four give the big celebration.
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
                        // groupBy keeps the order in which skills first appear. With skills A, B,
                        // A, C, D, the groups are A (two items), B and C; D is dropped. A's sample
                        // gets the set of both items' forms.
                        worked.groupBy { it.skill }.entries.take(3).map { (skill, items) ->
                            Coach.sample(skill, items.map { it.form }.toSet())
                        }
                    }
                    OtherWaysCard(kid, samples)
                    Spacer(Modifier.height(24.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        // Changes the outer key, which resets n, good, item and the other
                        // per-series state.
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
            // The lambda captures the delegated state holders, not their values, so it still
            // updates the current state although it is remembered only per kid and store.
            val next = remember(kid, store) {
                {
                    // n is incremented first. When it reaches 4, the summary replaces this view,
                    // and the item picked on that call is never shown.
                    n++
                    item = Coach.next(kid, store, Problems.pick(kid, store, null), easier)
                    easier = false
                    step = 0
                    draw = DrawState()
                    showHelp = false
                    result = null
                }
            }
            // Restarts for each new problem. After half a second it reads the statement, only when
            // auto-reading is on for this kid.
            LaunchedEffect(n) {
                delay(500)
                if (store.autoRead(kid)) read(item.text)
            }
            // Confirmation is asked only once some progress exists. Before the first step nothing
            // is lost. With n = 1 the message says 3 problems are left. On confirm, reading stops
            // before going back.
            val leave = rememberLeaveGuard(
                n > 0 || step > 0,
                "Arrêter les problèmes ?",
                "Il te reste ${4 - n} problèmes. Si tu arrêtes, ils ne comptent pas pour ta mission."
            ) {
                stop()
                back()
            }
            val scroll = rememberScrollState()
            // Each new problem or step scrolls the column back to the top.
            LaunchedEffect(n, step) { scroll.scrollTo(0) }
            Screen("Problème ${n + 1} sur 4", kid, leave) { pad ->
                Column(
                    Modifier.padding(pad).fillMaxSize().padding(horizontal = 20.dp).verticalScroll(scroll)
                ) {
                    // Chips up to and including the current step are filled. For example, step 2
                    // fills Écouter, Dessiner and Choisir.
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
                    // Step is 0 for listen, 1 for draw, 2 for the optional question and any other
                    // value for compute.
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
                                // Also enabled when help is shown, so a learner who opened help
                                // can go on without drawing.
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
                            // Text from the question step, or empty when the item has none.
                            val after = item.ask?.after ?: ""
                            Text("Bien ! $after Calcule :", color = Pal.good, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(8.dp))
                            // The callback gets whether the answer was right and the value given,
                            // which is logged on a mistake.
                            ItemAnswer(item, result) { ok, given ->
                                result = ok
                                // Records the outcome per skill id and form, for later picks.
                                Raisonner.record(kid, store, item.skill.id, item.form, ok)
                                worked.add(item)
                                if (ok) {
                                    good++
                                    Fx.party()
                                } else {
                                    Sfx.bad()
                                    // The error is keyed as "coach-" plus the skill id, with the
                                    // statement, the given answer and the expected one.
                                    easier = true
                                    store.addError(kid, "coach-${item.skill.id}", item.text, given, item.expected)
                                }
                            }
                            result?.let { ok ->
                                Spacer(Modifier.height(14.dp))
                                ItemCorrection(kid, item, ok)
                                Spacer(Modifier.height(12.dp))
                                BigButton(
                                    if (ok) "Problème suivant \u279c" else "J'ai compris \u279c",
                                    Modifier.fillMaxWidth()
                                ) {
                                    // Reading stops before next() resets the step and loads the
                                    // following problem.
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

/** Apprentissage de l'écriture cursive. */
@Composable
fun TracingScreen(kid: Kid, back: () -> Unit) {
    val store = LocalStore.current
    // Lu pour recomposer l'écran quand le magasin change.
    store.version.intValue
    val context = LocalContext.current
    // The typeface is loaded once and reused for layout, the mask and scoring.
    val typeface = remember { Tracing.typeface(context) }
    // Première lettre pas encore réussie (sinon la première de la liste).
    var index by remember {
        // Starts on the first item with no stars under the key "trace-" plus the item. When every
        // item has stars, indexOfFirst gives -1, which is coerced to 0, the first item.
        mutableIntStateOf(Tracing.ITEMS.indexOfFirst { store.stars(kid, "trace-$it") == 0 }.coerceAtLeast(0))
    }
    val item = Tracing.ITEMS[index]
    // Keyed on index, so choosing another letter starts with an empty list. Each stroke is a list
    // of touch points.
    val strokes = remember(index) { mutableStateListOf<List<Offset>>() }
    // Read inside the draw block, so bumping it makes the canvas redraw after every gesture or
    // clear.
    var redoTick by remember { mutableIntStateOf(0) }
    // Written from the draw block. The "J'ai fini" button then scores with the same size the model
    // was drawn at.
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    // Null while tracing; after scoring it holds the stars, 0 for a failed trace and 1 to 3
    // otherwise. It is also reset when the index changes.
    var result by remember(index) { mutableStateOf<Int?>(null) }
    val color = kidColor(kid)

    Screen("Écriture cursive", kid, back) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().padding(horizontal = 20.dp)
                           .verticalScroll(rememberScrollState())) {
            Row(Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Tracing.ITEMS.forEachIndexed { i, s ->
                    val done = store.stars(kid, "trace-$s") > 0
                    Text("$s${if (done) " ✓" else ""}",
                        Modifier.clip(RoundedCornerShape(50))
                            .background(if (i == index) color else Color.White)
                            .bouncy { index = i }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        color = if (i == index) Color.White else if (done) Pal.good else Pal.ink,
                        fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
            Spacer(Modifier.height(12.dp))
            val consigne = "Repasse sur « $item » avec ton doigt, sans sortir du modèle."
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(consigne, Modifier.weight(1f), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                ConsigneButton(kid, consigne, index)
            }
            Spacer(Modifier.height(10.dp))
            Canvas(Modifier.fillMaxWidth().height(380.dp).clip(RoundedCornerShape(22.dp))
                .background(Color.White)
                .border(2.dp, Color(0xFFDADDEA), RoundedCornerShape(22.dp))
                .testTag("trace-pad")
                .pointerInput(index) {
                    detectDragGestures(
                        onDragStart = { p -> result = null; strokes.add(listOf(p)); redoTick++ },
                        onDrag = { change, _ ->
                            change.consume()
                            if (strokes.isNotEmpty()) {
                                // The last stroke is replaced by a copy with the new point, which
                                // the snapshot list sees as a change.
                                strokes[strokes.lastIndex] = strokes.last() + change.position
                            }
                            redoTick++
                        })
                }
                .pointerInput(index) {
                    // A tap adds a one-point stroke, which the draw block renders as a dot.
                    detectTapGestures { p -> result = null; strokes.add(listOf(p)); redoTick++ }
                }) {
                // The canvas size is saved at draw time for the later scoring.
                canvasSize = IntSize(size.width.toInt(), size.height.toInt())
                // Lu pour redessiner à chaque nouveau trait.
                redoTick
                // Gives the paint, the x position and the baseline y used to draw the model
                // letter.
                val (paint, x, y) = Tracing.layout(typeface, item, canvasSize.width, canvasSize.height)
                // Lignes d'écriture : ligne de base + hauteur des minuscules
                val bounds = android.graphics.Rect()
                // Android text bounds are relative to the baseline, so bounds.top is negative.
                // bounds.top + y is the height of a lowercase "a" above the baseline y.
                paint.getTextBounds("a", 0, 1, bounds)
                listOf(y, bounds.top + y).forEach { line ->
                    drawLine(Color(0xFFB9C3E8), Offset(0f, line), Offset(size.width, line),
                        strokeWidth = 2f)
                }
                // Modèle en gris clair
                paint.color = Color(0xFFD5D8E4).toArgb()
                drawContext.canvas.nativeCanvas.drawText(item, x, y, paint)
                strokes.forEach { points ->
                    if (points.size == 1) {
                        drawCircle(color, 9f, points[0])
                    } else {
                        val path = Path()
                        points.forEachIndexed { i, p ->
                            if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
                        }
                        drawPath(path, color, style = Stroke(18f, cap = StrokeCap.Round,
                            join = StrokeJoin.Round))
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            if (result == null) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton({ strokes.clear(); redoTick++ },
                        Modifier.weight(1f).heightIn(min = 56.dp), shape = RoundedCornerShape(18.dp)) {
                        Text("Effacer")
                    }
                    BigButton("J'ai fini ✔", Modifier.weight(1f),
                        enabled = strokes.isNotEmpty()) {
                        // The score compares the model's ink with the strokes, with a tolerance of
                        // 12% of the text size. For example, a 200-pixel text size gives 24
                        // pixels.
                        val model = Tracing.mask(typeface, item, canvasSize.width, canvasSize.height)
                        val s = Tracing.score(Tracing.ink(model), strokes,
                            Tracing.layout(typeface, item, canvasSize.width, canvasSize.height)
                                .first.textSize * 0.12f)
                        val stars = Tracing.stars(s.first, s.second)
                        result = stars
                        // Only a passing trace stores the stars and earns one reward. Three stars
                        // also trigger the big celebration.
                        if (stars > 0) {
                            store.setStars(kid, "trace-$item", stars)
                            store.earn(kid, 1)
                            Fx.party(stars == 3)
                        } else Sfx.bad()
                    }
                }
            } else {
                // Result is non-null in this branch, which is why it is dereferenced with !!.
                Column(Modifier.fillMaxWidth().pop().clip(RoundedCornerShape(18.dp))
                    .background(if (result!! > 0) Pal.goodBg else Pal.badBg).padding(16.dp)) {
                    if (result!! > 0) StarRow(result!!, size = 40)
                    // Chooses the message from the star count; 0 gets the advice to stay on the
                    // grey model.
                    Text(when (result) {
                        3 -> "Magnifique !"; 2 -> "Très bien !"
                        1 -> "C'est bien, tu peux faire encore mieux."
                        else -> "Repasse bien sur le modèle gris, sans en sortir."
                    }, color = if (result!! > 0) Pal.good else Pal.bad,
                        fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                }
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton({ strokes.clear(); result = null; redoTick++ },
                        Modifier.weight(1f).heightIn(min = 56.dp), shape = RoundedCornerShape(18.dp)) {
                        Text("Recommencer")
                    }
                    BigButton("Suivant ➜", Modifier.weight(1f)) {
                        // Wraps around after the last item. With ten items, index 9 goes back to
                        // 0.
                        index = (index + 1) % Tracing.ITEMS.size
                    }
                }
            }
            Spacer(Modifier.height(40.dp))
        }
    }
}

/**
 * Match des tables : 60 secondes pour répondre à un maximum de multiplications,
 * chaque bonne réponse compte comme un but.
 */
@Composable
fun TablesScreen(kid: Kid, back: () -> Unit) {
    val store = LocalStore.current
    // Lu pour recomposer l'écran quand le store change.
    store.version.intValue
    val ctx = LocalContext.current
    // The match starts with tables 2 to 9 selected. The chips offer 2 to 10, so 10 starts off.
    val tables = remember { mutableStateListOf(2, 3, 4, 5, 6, 7, 8, 9) }
    // The phase is 0 for the setup screen, 1 for the match and any other value for the result.
    var phase by remember { mutableIntStateOf(0) }
    var goals by remember { mutableIntStateOf(0) }
    var misses by remember { mutableIntStateOf(0) }
    // Milliseconds left in the match, starting at 60 000.
    var left by remember { mutableLongStateOf(60000L) }
    // The current question as a pair of factors.
    var q by remember { mutableStateOf(Tables.next(tables)) }
    var value by remember { mutableStateOf("") }
    var flash by remember { mutableStateOf<String?>(null) }
    var newRecord by remember { mutableStateOf(false) }

    if (phase == 1) {
        // The effect exists only while phase is 1, so each new kickoff starts a new timer. With 12
        // 345 ms elapsed, left is 47 655.
        LaunchedEffect(Unit) {
            // Le temps restant se calcule depuis le départ réel, pas en cumulant les délais.
            val start = SystemClock.uptimeMillis()
            while (left > 0L) {
                delay(100L)
                left = (60000L - (SystemClock.uptimeMillis() - start)).coerceAtLeast(0L)
            }
            // The comparison is made before the record is written, so it checks against the
            // previous record.
            newRecord = goals > store.tablesRecord(kid)
            store.setTablesRecord(kid, goals)
            // Integer division gives one star per five goals. For example, 14 goals give 2 stars.
            store.addStars(kid, "tables", goals / 5)
            store.earn(kid, goals / 5)
            Mission.mark(ctx, store, kid, "coach")
            if (newRecord) Fx.party(true)
            phase = 2
        }
    }

    Screen("Match des tables", kid, back) { pad ->
        Column(
            Modifier
                .padding(pad)
                .fillMaxSize()
                .padding(horizontal = 20.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (phase) {
                0 -> {
                    Text("\u26bd", fontSize = 64.sp)
                    Text(
                        "60 secondes pour marquer un maximum de buts",
                        fontSize = 24.sp,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        "Chaque bonne r\u00e9ponse est un but. Ton record : ${store.tablesRecord(kid)} buts.",
                        color = Pal.soft,
                        fontSize = 18.sp,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(16.dp))
                    Text("Les tables du match", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        for (n in 2..10) {
                            Chip("\u00d7 $n", tables.contains(n), kidColor(kid)) {
                                // Au moins une table reste toujours choisie.
                                if (tables.contains(n)) {
                                    if (tables.size > 1) tables.remove(n)
                                } else {
                                    tables.add(n)
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                    // Resets counters, timer, answer and message, then draws a first question from
                    // the current selection before the timer phase starts.
                    BigButton("Coup d'envoi !", Modifier.fillMaxWidth(0.6f), Pal.code) {
                        goals = 0
                        misses = 0
                        left = 60000L
                        q = Tables.next(tables)
                        value = ""
                        flash = null
                        phase = 1
                    }
                }
                1 -> {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "\u26bd $goals",
                            Modifier.weight(1f),
                            color = Pal.good,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Black,
                        )
                        Text(
                            "\u23f1 ${(left + 999) / 1000} s",
                            color = if (left < 10000L) Pal.bad else Pal.ink,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Black,
                        )
                    }
                    LinearProgressIndicator(
                        progress = { left / 60000f },
                        modifier = Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(50)),
                        color = Pal.code,
                    )
                    Spacer(Modifier.height(16.dp))
                    Text(
                        "${q.first} \u00d7 ${q.second} = ${value.ifEmpty { "?" }}",
                        Modifier.testTag("tables-q"),
                        fontSize = 48.sp,
                        fontWeight = FontWeight.Black,
                    )
                    Text(
                        flash ?: " ",
                        color = if (flash?.startsWith("\u26bd") == true) Pal.good else Pal.bad,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    Spacer(Modifier.height(8.dp))
                    NumPad(value, false, { value = it }, Modifier.fillMaxWidth(0.6f))
                    Spacer(Modifier.height(10.dp))
                    BigButton("\u26bd Tirer", Modifier.fillMaxWidth(0.6f), Pal.code, value.isNotEmpty()) {
                        // An answer that does not parse gives null and counts as a miss.
                        val ok = value.toIntOrNull() == q.first * q.second
                        // Each shot is recorded under "tab", right or wrong.
                        store.record(kid, "tab", ok)
                        if (ok) {
                            goals += 1
                            flash = "\u26bd BUT !"
                            Sfx.good()
                        } else {
                            misses += 1
                            flash = "Arr\u00eat\u00e9 ! ${q.first} \u00d7 ${q.second} = ${q.first * q.second}"
                            Sfx.bad()
                        }
                        // The previous question is passed along when drawing the next one.
                        q = Tables.next(tables, q)
                        value = ""
                    }
                }
                else -> {
                    Text(if (newRecord) "\ud83c\udfc6" else "\u26bd", fontSize = 64.sp)
                    Text("$goals buts !", fontSize = 34.sp, fontWeight = FontWeight.Black)
                    Text(
                        if (newRecord) "Nouveau record !" else "Ton record : ${store.tablesRecord(kid)} buts",
                        color = if (newRecord) Pal.good else Pal.soft,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    if (misses > 0) {
                        Text(
                            "$misses tirs arr\u00eat\u00e9s : les tables rat\u00e9es reviendront dans l'entra\u00eenement.",
                            color = Pal.soft,
                            fontSize = 17.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                    Spacer(Modifier.height(20.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        OutlinedButton(
                            { phase = 0 },
                            Modifier.heightIn(min = 56.dp),
                            shape = RoundedCornerShape(18.dp),
                        ) {
                            Text("Rejouer")
                        }
                        BigButton("Retour") { back() }
                    }
                }
            }
            Spacer(Modifier.height(40.dp))
        }
    }
}

@Composable
fun Cap6Screen(kid: Kid, go: (Dest) -> Unit, back: () -> Unit) {
    val store = LocalStore.current
    val content = Content.get(LocalContext.current)
    // False shows the intro with the last result; true runs the question session.
    var started by remember { mutableStateOf(false) }
    if (!started) {
        store.version.intValue          // relire le bilan à chaque passage
        // Null when no result has been saved yet; this also chooses the button label.
        val prior = store.cap6(kid)
        Screen("Cap sur la 6e", kid, back) { pad ->
            Column(
                Modifier.padding(pad).fillMaxSize().padding(horizontal = 20.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("🚀", fontSize = 56.sp)
                Text("Es-tu prêt pour la 6e ?", fontSize = 28.sp, fontWeight = FontWeight.Black)
                Text(
                    "${Cap6.topics(content).size} notions du CM2 sur lesquelles s'appuie la " +
                        "6e, deux questions chacune. Les notions à revoir passent dans tes révisions.",
                    color = Pal.soft, fontSize = 18.sp,
                )
                prior?.let { Cap6Result(kid, it, go) }
                BigButton(if (prior == null) "Je fais le bilan" else "Refaire le bilan",
                    Modifier.fillMaxWidth()) { started = true }
                Spacer(Modifier.height(30.dp))
            }
        }
        // Returning here keeps the intro and the question session from composing together.
        return
    }
    val items = remember { Cap6.session(content) }
    // Leaving the session goes back to the intro. When it ends, the verdict is saved, each weak
    // lesson is put up for review now, and a clean result triggers the celebration.
    QuestionRunner(kid, "Cap sur la 6e", items,
        back = { started = false },
        onDone = { flags ->
            val (strong, weak) = Cap6.verdict(items, flags)
            store.setCap6(kid, strong, weak)
            weak.forEach { store.reviewNow(kid, it) }
            if (weak.isEmpty()) Fx.party(true)
        }) { _ ->
        Screen("Bilan terminé", kid, back) { pad -> Cap6ScreenContent(store, kid, back, go)(pad) }
    }
}

/**
 * Le bilan du cap : [bilan] donne les leçons sûres puis celles à revoir (ids de leçons) ; chaque
 * notion à revoir ouvre sa leçon.
 */
@Composable
fun Cap6Result(kid: Kid, bilan: Pair<List<String>, List<String>>, go: (Dest) -> Unit) {
    val content = Content.get(LocalContext.current)
    val (strong, weak) = bilan
    // Falls back to the raw id when no lesson matches it.
    fun title(id: String) = content.lesson(id)?.title ?: id
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(androidx.compose.ui.graphics.Color.White)
            .padding(16.dp).testTag("cap6-result"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // With 5 sure lessons and 2 to revisit, it shows "5 notions sûres sur 7".
        Text("${strong.size} notions sûres sur ${strong.size + weak.size}", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        strong.forEach { Text("✓ ${title(it)}", color = Pal.good, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
        if (weak.isNotEmpty()) {
            Text("À revoir avant la 6e :", Modifier.padding(top = 8.dp), color = Pal.bad, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            weak.forEach { id ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("• ${title(id)}", Modifier.weight(1f), fontSize = 18.sp)
                    // Opens the lesson for that id so the learner can go over it again.
                    OutlinedButton({ go(Dest.LessonView(kid, id)) }) { ExtrasReplayLessonButton() }
                }
            }
        }
    }
}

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
    // One entry per validated question, in order; this list is passed to onDone.
    val right = remember { mutableStateListOf<Boolean>() }
    // Null until the current answer is validated, then whether it was right. It switches the
    // bottom area from the validate button to feedback.
    var checked by remember { mutableStateOf<Boolean?>(null) }
    var ans by remember { mutableStateOf(Answer()) }

    // Past the last question, onDone runs once with a copy of the results while the result content
    // is shown. An empty question list reaches this at once with an empty list.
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
            // Advances only when "Continuer" is pressed. Index 3 of 10 gives 0.3.
            LinearProgressIndicator({ index.toFloat() / questions.size },
                modifier = Modifier.fillMaxWidth().height(12.dp).clip(RoundedCornerShape(50)),
                trackColor = trackColor)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Pill(q.topic.lesson.title, MaterialTheme.colorScheme.primary)
                Spacer(Modifier.weight(1f))
                // Reads the prompt and the example, when there is one, joined by ". ".
                TextButton({ read(listOfNotNull(act.prompt, act.example).joinToString(". ")) }) { Text("🔊 Écouter") }
            }
            // Keyed on the index, so each new question is read aloud again.
            AutoReadConsigne(kid, listOfNotNull(act.prompt, act.example).joinToString(". "), read, key = index)
            Spacer(Modifier.height(12.dp))
            Text(act.prompt, fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp)
            act.example?.let { Text(it, color = Pal.soft, fontSize = 17.sp, modifier = Modifier.padding(top = 6.dp)) }
            Spacer(Modifier.height(18.dp))

            ActivityView(kid, act, ans, checked)

            Spacer(Modifier.height(18.dp))
            if (checked == null) {
                // A choice needs a selection, an input needs non-blank text and a sort needs every
                // item placed. Other types can be validated at once.
                val answered = when (act.type) {
                    "choice" -> ans.choice >= 0
                    "input" -> ans.text.isNotBlank()
                    "sort" -> ans.sorted.size == act.items.size
                    else -> true
                }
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
                        Sfx.bad()
                        // what the learner gave, logged alongside the expected answer
                        val yours = when (act.type) {
                            "choice" -> act.choices.getOrElse(ans.choice) { "" }
                            else -> ans.text.trim()
                        }
                        // The error is logged under the lesson id, with the prompt, the learner's
                        // answer and the expected text.
                        store.addError(kid, q.topic.lesson.id, act.prompt, yours, act.expectedText())
                    }
                    checked = ok
                })
            } else {
                Feedback(act, checked == true)
                NotionReview(q.topic.lesson.title, act.prompt, q.clue, emptyList())
                Spacer(Modifier.height(12.dp))
                // Clears the answer and the check, then moves on. Reaching the question count
                // triggers the completion branch above.
                BigButton("Continuer ➜", Modifier.fillMaxWidth(), onClick = { checked = null; ans = Answer(); index++ })
            }
            Spacer(Modifier.height(40.dp))
        }
    }
}
