/*
 * Draws the Montessori game menu and runs one game step by step. MontessoriGameScreen loads the
 * game, builds its step list from the kid's level and shows one MontessoriRound at a time.
 * MontessoriRound dispatches on the game kind to a per-kind composable that builds its round
 * object once, reports through Feedback, and calls `later` to advance after a short delay. The
 * last step records the win and the stars. Every kind also installs MontessoriTest.solve, a
 * shortcut that completes the current step; it is cleared when the game screen leaves. `play` keys
 * a whole replay and `at` keys each step.
 */
package fr.solnenor.ecole

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.math.roundToInt
import kotlin.random.Random

/** Le menu Montessori (Dest.Montessori) : les jeux activés pour l'enfant, par famille. */
@Composable
fun MontessoriScreen(kid: Kid, go: (Dest) -> Unit, back: () -> Unit) {
    val store = LocalStore.current
    val ctx = LocalContext.current
    // Relu à chaque changement du Store (victoires, réglages des parents).
    store.version.intValue
    // Recomputed on every recomposition triggered by the version read above, so wins and parent
    // settings show at once.
    val games = Montessori.enabled(store, ctx, kid)
    Screen("Montessori", kid, back) { pad ->
        BoxWithConstraints(Modifier.padding(pad).padding(horizontal = 20.dp)) {
            with(MontessoriGrid(games, store, kid, ctx, go)) { Content() }
        }
    }
}

/** En-tête d'une famille de jeux, sur toute la largeur de la grille. */
@Composable
internal fun FamilyHeader(fid: String, label: String) {
    Text(
        label, color = Pal.ink, fontSize = 24.sp, fontWeight = FontWeight.Black,
        modifier = Modifier.padding(top = 10.dp).testTag("fam-$fid"),
    )
}

/** Tuile grisée d'un jeu pas encore ouvert, avec ce qui l'ouvrira. */
@Composable
internal fun LockedTile(g: MGame, text: String, modifier: Modifier = Modifier) {
    // A fixed 176 dp height with SpaceBetween puts the dimmed emoji at the top and the title and
    // hint at the bottom. Line limits keep the text inside the tile.
    Column(
        modifier.height(176.dp).clip(RoundedCornerShape(28.dp)).background(Color(0xFFE6E7EE)).padding(18.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(g.emoji, fontSize = 34.sp, modifier = Modifier.alpha(0.45f))
        Column {
            Text(g.title, color = Pal.soft, fontSize = 20.sp, fontWeight = FontWeight.Black, maxLines = 1)
            Text(text, color = Pal.soft, fontSize = 13.sp, lineHeight = 17.sp, maxLines = 3)
        }
    }
}

/** Un jeu Montessori (Dest.MontessoriGame) : ses étapes l'une après l'autre, puis la victoire notée. */
@Composable
fun MontessoriGameScreen(kid: Kid, id: String, back: () -> Unit) {
    val store = LocalStore.current
    val ctx = LocalContext.current
    val view = LocalView.current
    // Looked up once per id. An unknown game draws nothing at all.
    val g = remember(id) { Montessori.game(ctx, id) } ?: return
    // The test shortcut is cleared when the game screen leaves, so no stale round can be solved
    // afterwards.
    DisposableEffect(Unit) { onDispose { MontessoriTest.solve = null } }
    // "Rejouer" bumps this key, which rebuilds the feedback, steps, seed, step index and result
    // from scratch.
    var play by remember { mutableIntStateOf(0) }
    key(play) {
        val fb = remember { Feedback(ctx, g, view) }
        // The step list is fixed from the kid's level at the start of each play.
        val steps = remember { g.stepsFor(store.level(kid)) }
        // Une graine par partie : « Rejouer » mélange autrement.
        val seed = remember { Random.nextInt(1_000_000) }
        var at by remember { mutableIntStateOf(0) }
        // Étoiles gagnées, connues une fois le jeu fini.
        var earned by remember { mutableStateOf<Int?>(null) }
        val scope = rememberCoroutineScope()
        // It advances to the next step, or after the last one records the win and the stars
        // earned. With 3 steps, the calls at 0 and 1 advance, and the call at 2 finishes.
        val next: () -> Unit = {
            if (at + 1 < steps.size) { fb.step(); at++ }
            else {
                fb.done()
                store.noteGameWin(kid, g.id)
                // A value of 0 means no new stars; the victory panel shows the already-done
                // message for it.
                earned = store.earnGame(kid, g.id, g.stars)
            }
        }
        // Launched in this play's composition scope, so a pending advance is cancelled if the
        // screen or the play key goes away.
        val later: (Long) -> Unit = { ms -> scope.launch { delay(ms); next() } }
        // Une erreur secoue le plateau.
        val shake = remember { Animatable(0f) }
        LaunchedEffect(fb.shakes.intValue) {
            // Runs on each new error count above 0: five 45 ms moves of 14, -12, 8, -5 then 0 dp
            // give a settling shake back to centre.
            if (fb.shakes.intValue > 0) for (x in listOf(14f, -12f, 8f, -5f, 0f)) shake.animateTo(x, tween(45))
        }
        Screen(g.title, kid, back) { pad ->
            Column(Modifier.padding(pad).fillMaxSize().padding(horizontal = 24.dp, vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(g.emoji, fontSize = 34.sp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(g.consigne, color = Pal.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        // Capped at the step count so the counter never reads past the last step.
                        Text("Étape ${minOf(at + 1, steps.size)} / ${steps.size}", color = Pal.soft, fontSize = 15.sp)
                    }
                    ConsigneButton(kid, g.consigne)
                }
                Spacer(Modifier.height(12.dp))
                Box(
                    Modifier.weight(1f).fillMaxWidth().offset { IntOffset(shake.value.dp.roundToPx(), 0) },
                    contentAlignment = Alignment.Center,
                ) {
                    // Copied to a local so the null check smart-casts.
                    val won = earned
                    if (won != null) Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        Text("🎉", fontSize = 72.sp)
                        Text("Bravo, tu as réussi !", color = Pal.ink, fontSize = 28.sp, fontWeight = FontWeight.Black)
                        Text(
                            if (won > 0) "+$won ★" else "Déjà réussi aujourd'hui : pas de nouvelle étoile.",
                            color = if (won > 0) Pal.star else Pal.soft, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            BigButton("Rejouer", color = Pal.logic) { play++ }
                            BigButton("Retour aux jeux") { back() }
                        }
                    } else key(at) { MontessoriRound(g, kid, steps[at], seed + at, fb, later) }
                }
            }
        }
    }
}

/** Une étape selon le genre du jeu. */
@Composable
private fun MontessoriRound(g: MGame, kid: Kid, step: JSONObject, seed: Int, fb: Feedback, later: (Long) -> Unit) {
    // A kind not listed here renders an empty board.
    when (g.kind) {
        "sort" -> SortGame(step, seed, fb, later)
        "colorbox" -> ColorBoxGame(step, seed, fb, later)
        "pour" -> PourGame(g, step, fb, later)
        "seq", "seq_odd" -> SeqPlay(g.kind, step, seed, fb, later)
        "sudoku" -> SudokuPlay(kid, step, seed, fb, later)
        "gridcopy" -> GridCopyPlay(step, seed, fb, later)
        "logic" -> LogicPlay(step, seed, fb, later)
        "trace" -> TracePlay(g, kid, step, fb, later)
    }
}

// ─── Tri : glisser chaque objet dans le bac de sa couleur ou de sa forme ──────────────────────────

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SortGame(step: JSONObject, seed: Int, fb: Feedback, later: (Long) -> Unit) {
    // A step listing colours sorts by colour; otherwise items sort by shape, coloured from
    // PUZZLE_COLORS.
    val byColor = step.has("colors")
    val r = remember { if (byColor) SortRound.colors(step, seed) else SortRound.shapes(step, PUZZLE_COLORS, seed) }
    // Bac → sa place à l'écran, pour savoir où l'objet est lâché.
    val bins = remember { mutableMapOf<String, Rect>() }
    fun drop(item: SortRound.Item, bin: String?) {
        // An accepted drop gives success feedback, and the last one schedules the next step. A
        // drop outside every bin (null) is silent; a drop on the wrong bin counts as an error.
        if (r.drop(item.id, bin)) { fb.ok(); if (r.done) later(700) }
        else if (bin != null) fb.error()
    }
    // Drops each remaining item on its own category's bin.
    MontessoriTest.solve = { r.left().forEach { drop(it, it.cat) } }
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(36.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            r.bins.forEach { b ->
                val sample = r.items.first { it.cat == b }
                val tint = if (byColor) sample.color else Pal.soft
                Column(
                    Modifier.size(170.dp, 150.dp).onGloballyPositioned { bins[b] = it.boundsInRoot() }
                        .clip(RoundedCornerShape(24.dp)).background(tint.copy(alpha = 0.16f))
                        .border(3.dp, tint, RoundedCornerShape(24.dp)).testTag("sort-bin-$b"),
                    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
                ) {
                    Canvas(Modifier.size(54.dp)) { shape(sample.shape, if (byColor) sample.color else Color(0xFF9AA0B4)) }
                    if (byColor) Text(b, color = Pal.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    // One dot for each item already placed in this bin.
                    Text("●".repeat(r.placed.values.count { it == b }), color = tint, fontSize = 14.sp)
                }
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // The drop point is matched against the bin rectangles; the first bin containing it
            // wins. key(item.id) keeps each piece's drag state with its item as the list shrinks.
            r.left().forEach { item -> key(item.id) { SortPiece(item) { at -> drop(item, bins.entries.firstOrNull { at in it.value }?.key) } } }
        }
    }
}

/** Un objet à trier, qu'on glisse du doigt ; lâché, il revient à sa place s'il n'est pas accepté. */
@Composable
private fun SortPiece(item: SortRound.Item, onDrop: (Offset) -> Unit) {
    // The drag detector is keyed on item.id and not restarted on recomposition, so it reads the
    // latest callback through this state.
    val dropAt by rememberUpdatedState(onDrop)
    // Measured before the offset modifier, so it stays the piece's resting bounds while dragging.
    var home by remember { mutableStateOf(Rect.Zero) }
    var off by remember { mutableStateOf(Offset.Zero) }
    Box(
        Modifier.onGloballyPositioned { home = it.boundsInRoot() }
            .offset { IntOffset(off.x.roundToInt(), off.y.roundToInt()) }
            .zIndex(if (off != Offset.Zero) 1f else 0f)
            .pointerInput(item.id) {
                detectDragGestures(
                    onDragEnd = { val at = home.center + off; off = Offset.Zero; dropAt(at) },
                    onDragCancel = { off = Offset.Zero },
                ) { change, d -> change.consume(); off += d }
            }
            .semantics { contentDescription = item.cat }
            .testTag("sort-item-${item.id}"),
    ) { MontessoriSortGameSwatch(item).Content() }
}

// ─── Boîtes de couleurs : paires identiques, ou dégradé du plus foncé au plus clair ───────────────

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColorBoxGame(step: JSONObject, seed: Int, fb: Feedback, later: (Long) -> Unit) {
    val r = remember { ColorBoxRound.of(step, seed) }
    fun tap(id: Int) {
        when (r.tap(id)) {
            // tap reports 1 for a correct move, -1 for a mistake, and anything else for a neutral
            // move such as a first pick.
            1 -> { fb.ok(); if (r.done) later(700) }
            -1 -> fb.error()
            else -> fb.tick()
        }
    }
    // The pending pick is cleared first. In grade mode tiles are tapped in rank order; in pairs
    // mode the first two tiles of each key group are tapped one after the other.
    MontessoriTest.solve = {
        r.picked = null
        if (r.mode == "grade") r.tiles.sortedBy { it.rank }.forEach { tap(it.id) }
        else r.tiles.groupBy { it.key }.values.forEach { p -> tap(p[0].id); tap(p[1].id) }
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Text(
            if (r.mode == "grade") "Du plus foncé au plus clair" else "Trouve les deux boîtes de même couleur",
            color = Pal.soft, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(18.dp), verticalArrangement = Arrangement.spacedBy(18.dp),
            maxItemsInEachRow = if (r.tiles.size > 6) (r.tiles.size + 1) / 2 else r.tiles.size,
        ) {
            r.tiles.forEach { t ->
                val solved = t.id in r.solved
                Box(
                    Modifier.size(110.dp).clip(RoundedCornerShape(22.dp)).background(t.color)
                        .border(if (r.picked == t.id) 6.dp else 0.dp, Brand.navy, RoundedCornerShape(22.dp))
                        .bouncy(enabled = !solved) { tap(t.id) }
                        .semantics { if (r.mode == "pairs") contentDescription = t.key }
                        .testTag("cb-${t.id}"),
                    contentAlignment = Alignment.Center,
                ) { if (solved) Text(if (r.mode == "grade") "${t.rank + 1}" else "✓", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Black) }
            }
        }
    }
}

// ─── Verser : tenir le doigt pour remplir le verre jusqu'au trait ─────────────────────────────────

@Composable
private fun PourGame(g: MGame, step: JSONObject, fb: Feedback, later: (Long) -> Unit) {
    val r = remember {
        // Defaults are a target of 0.6 and a rate of 0.3. The margin comes from the step,
        // otherwise from the game's tolerances, otherwise 0.06.
        PourRound(
            step.optDouble("target", 0.6).toFloat(),
            step.optDouble("margin", g.tol.optDouble("margin", 0.06)).toFloat(),
            step.optDouble("rate", 0.3).toFloat(),
        )
    }
    // Shared with the press handler and pourGameRelease, which set the end state and the message.
    val done = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf("") }
    val press = remember { MontessoriPourGamePress(r, fb, done, msg) }
    val scope = rememberCoroutineScope()
    // Sets the level exactly on target, marks pouring, then runs the normal release judgement.
    MontessoriTest.solve = { r.setForTest(r.target); r.pouring = true; scope.launch { pourGameRelease(r, fb, done, msg) } }
    // Le niveau monte à chaque image tant que le doigt reste posé.
    LaunchedEffect(r.pouring) {
        var last = withFrameNanos { it }
        while (r.pouring) withFrameNanos { t -> r.tick((t - last) / 1e9f); last = t }
    }
    // Once the pour is judged done, the next step follows after 900 ms.
    LaunchedEffect(done.value) { if (done.value) later(900) }
    Row(horizontalArrangement = Arrangement.spacedBy(60.dp), verticalAlignment = Alignment.CenterVertically) {
        Canvas(Modifier.size(180.dp, 260.dp).semantics { contentDescription = "verre ${(r.level * 100).roundToInt()} %, trait à ${(r.target * 100).roundToInt()} %" }.testTag("pour-glass")) {
            val w = size.width; val h = size.height
            // Drawing stops at the brim even if the level goes above 1.
            val fill = r.level.coerceAtMost(1f)
            drawRect(Color(0xFF5BB8F0), Offset(0f, h * (1 - fill)), Size(w, h * fill))
            // Le trait à atteindre, avec sa marge.
            val lo = h * (1 - (r.target - r.margin)); val hi = h * (1 - (r.target + r.margin))
            drawRect(Pal.good.copy(alpha = 0.25f), Offset(0f, hi), Size(w, lo - hi))
            drawLine(Pal.good, Offset(0f, h * (1 - r.target)), Offset(w, h * (1 - r.target)), 5f)
            drawRect(Pal.ink, Offset.Zero, size, style = Stroke(8f))
            // After a spill, a drop is drawn just outside the glass's right edge.
            if (r.spilled) drawCircle(Color(0xFF5BB8F0), 14f, Offset(w + 16f, h * 0.2f))
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Box(
                Modifier.size(180.dp).clip(CircleShape).background(if (r.pouring) Brand.navy else Brand.blue)
                    .pointerInput(Unit) { detectTapGestures(onPress = { press(this, it) }) }
                    .testTag("pour-press"),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("💧", fontSize = 60.sp)
                    Text("Appuie pour verser", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                }
            }
            Text(msg.value, color = if (done.value) Pal.good else Pal.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// ─── Suites : trouver le motif suivant, ou toucher l'intrus ──────────────────────────────────────

@Composable
private fun SeqPlay(kind: String, step: JSONObject, seed: Int, fb: Feedback, later: (Long) -> Unit) {
    val round = remember {
        // A named pattern builds a patterned sequence; otherwise one is generated from the counts
        // of shapes and colours. A missing length is passed as 0.
        val full = if (step.has("pattern")) SeqRound.pattern(step.getString("pattern"), seed, step.optInt("length"))
        else SeqRound.two(step.optInt("shapes", 2), step.optInt("colors", 2), seed, step.optInt("length"))
        // "seq_odd" turns the sequence into a find-the-odd-one round. Otherwise a what-comes-next
        // round gets 3 distractors by default.
        if (kind == "seq_odd") SeqRound.odd(full, seed) else SeqRound.next(full, seed, step.optInt("distractors", 3))
    }
    val solved = remember { mutableStateOf(false) }
    // Guarded, so calling it twice neither repeats the feedback nor schedules the next step again.
    MontessoriTest.solve = { if (!solved.value) { solved.value = true; fb.ok(); later(700) } }
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(36.dp)) {
        SeqGame(round, kind, 84.dp, solved, fb, later)
        // Answer options exist only for the what-comes-next kind.
        if (kind != "seq_odd") Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            round.options.forEachIndexed { i, o ->
                ShapeCell(o, 96.dp, Modifier.testTag("seq-opt-$i").bouncy(enabled = !solved.value) {
                    if (round.pick(o)) { solved.value = true; fb.ok(); later(700) } else fb.error()
                })
            }
        }
    }
}

// ─── Sudoku : chaque chiffre une fois par ligne, par colonne et par bloc ─────────────────────────

@Composable
private fun SudokuPlay(kid: Kid, step: JSONObject, seed: Int, fb: Feedback, later: (Long) -> Unit) {
    // Defaults: a 4×4 grid with 6 holes.
    val round = remember { SudokuRound.make(step.optInt("n", 4), step.optInt("holes", 6), seed) }
    val sel = remember { mutableIntStateOf(-1) }
    val solved = remember { mutableStateOf(false) }
    // The round is mutated directly, so this counter is bumped after each change to make its
    // readers recompose.
    val ver = remember { mutableIntStateOf(0) }
    MontessoriTest.solve = {
        round.grid.indices.filter { !round.given[it] }.forEach { round.put(it, round.solution[it]) }
        ver.intValue++; solved.value = true; fb.ok(); later(900)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(48.dp), verticalAlignment = Alignment.CenterVertically) {
        // Cells are 96 wide for a 4×4 grid and 72 for any other size.
        SudokuBoardContent(ver, round.n, round, if (round.n == 4) 96f else 72f, sel, kid)
        SudokuPadContent(true, round.n, sel, round, fb, later, solved, ver)
    }
}

// ─── Copie la grille : peindre sa grille comme le modèle ─────────────────────────────────────────

@Composable
private fun GridCopyPlay(step: JSONObject, seed: Int, fb: Feedback, later: (Long) -> Unit) {
    // Defaults: a 3×3 grid, 2 colours and 4 painted cells.
    val round = remember { GridCopyRound.make(step.optInt("size", 3), step.optInt("colors", 2), step.optInt("cells", 4), seed) }
    // Colour 1 is selected at start; 0 stands for an empty cell.
    val sel = remember { mutableIntStateOf(1) }
    val ver = remember { mutableIntStateOf(0) }
    val solved = remember { mutableStateOf(false) }
    // Each paint bumps the version. Completing the copy wins; any other stroke just ticks.
    fun paint(i: Int, c: Int) {
        round.paint(i, c); ver.intValue++
        if (round.done()) { solved.value = true; fb.ok(); later(700) } else fb.tick()
    }
    // The model is copied straight into the player's grid.
    MontessoriTest.solve = { round.model.copyInto(round.mine); ver.intValue++; solved.value = true; fb.ok(); later(700) }
    // Une grille de cases : le modèle (à regarder) ou la sienne (à peindre).
    @Composable
    fun Grid(cells: IntArray, cell: Int, tag: String, onTap: ((Int) -> Unit)?) {
        // The arrays are not observable, so reading the counter here redraws the grid after each
        // paint.
        ver.intValue
        Column(Modifier.clip(RoundedCornerShape(14.dp)).background(Brand.navy).padding(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            for (r in 0 until round.size) Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                for (c in 0 until round.size) {
                    // Cells are stored row by row: in a 3×3 grid, row 1 column 2 is index 5.
                    val i = r * round.size + c
                    val v = cells[i]
                    Box(Modifier.size(cell.dp).clip(RoundedCornerShape(8.dp))
                        .background(if (v == 0) Color.White else PUZZLE_COLORS[v - 1])
                        .then(if (onTap != null) Modifier.bouncy(!solved.value) { onTap(i) } else Modifier)
                        .semantics { contentDescription = "couleur $v" }
                        .testTag("$tag-$i"))
                }
            }
        }
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(28.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(56.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Le modèle", color = Pal.soft, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Grid(round.model, 64, "gc-model", null)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Ta grille", color = Pal.soft, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Grid(round.mine, 84, "gc-cell") { paint(it, sel.intValue) }
            }
        }
        GridCopyPalette(round, sel)
    }
}

// ─── Logique : qui a quoi ? Des indices, une grille à cocher ─────────────────────────────────────

@Composable
private fun LogicPlay(step: JSONObject, seed: Int, fb: Feedback, later: (Long) -> Unit) {
    // Defaults: 3 people on the "animaux" theme.
    val round = remember { LogicRound.make(step.optInt("n", 3), step.optString("theme", "animaux"), seed) }
    val ver = remember { mutableIntStateOf(0) }
    val wrong = remember { mutableStateOf(false) }
    val solved = remember { mutableStateOf(false) }
    fun win() { solved.value = true; fb.ok(); later(700) }
    MontessoriTest.solve = {
        for (p in 0 until round.n) for (i in 0 until round.n) round.marks[p][i] = if (round.solution[p] == i) 1 else 2
        ver.intValue++; win()
    }
    // The marks array is not observable; reading the counter redraws the grid after each toggle.
    ver.intValue
    Row(horizontalArrangement = Arrangement.spacedBy(40.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(380.dp)) { LogicClues(round, wrong) }
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(20.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Spacer(Modifier.width(80.dp))
                    round.items.forEach {
                        Column(Modifier.width(84.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(it.emoji, fontSize = 34.sp)
                            Text(it.name, color = Pal.soft, fontSize = 13.sp)
                        }
                    }
                }
                round.people.forEachIndexed { p, name ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(name, Modifier.width(80.dp), color = Pal.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        for (i in 0 until round.n) {
                            val m = round.marks[p][i]
                            Box(Modifier.size(84.dp).clip(RoundedCornerShape(14.dp)).background(Color.White)
                                .border(2.dp, Color(0xFFDDE1EE), RoundedCornerShape(14.dp))
                                .bouncy(!solved.value) { round.toggle(p, i); wrong.value = false; ver.intValue++ }
                                .testTag("logic-$p-$i"), contentAlignment = Alignment.Center) {
                                Text(when (m) { 1 -> "✓"; 2 -> "✗"; else -> "" }, color = if (m == 1) Pal.good else Pal.bad,
                                    fontSize = 34.sp, fontWeight = FontWeight.Black)
                            }
                        }
                    }
                }
            }
            // Enabled only when the grid is complete and not yet solved. Correctness is checked on
            // press, and a wrong grid stays editable.
            BigButton("J'ai fini ✓", color = Pal.logic, enabled = !solved.value && round.complete()) {
                if (round.correct()) win() else { wrong.value = true; fb.error() }
            }
        }
    }
}

// ─── Tracé : repasser du doigt sur une lettre ou sur le chemin d'une attache ─────────────────────

@Composable
private fun TracePlay(g: MGame, kid: Kid, step: JSONObject, fb: Feedback, later: (Long) -> Unit) {
    val ctx = LocalContext.current
    // Letter mode when the step names a letter; otherwise the step's path is traced.
    val letter = step.has("letter")
    val text = step.optString("letter")
    // Default tolerances: 0.6 for the "on" threshold and 0.7 for the "cover" threshold.
    val needOn = g.tol.optDouble("on", 0.6).toFloat()
    val needCov = g.tol.optDouble("cover", 0.7).toFloat()
    // Un chemin : points normalisés 0..1 de la page 1280×960.
    val points = remember {
        // Each entry is an [x, y] pair. A step without a path gives an empty list.
        step.optJSONArray("path")?.let { a ->
            (0 until a.length()).map { a.getJSONArray(it).let { p -> Offset(p.getDouble(0).toFloat(), p.getDouble(1).toFloat()) } }
        }.orEmpty()
    }
    val path = remember { if (letter) TraceJudge.letterPath(ctx, text) else TraceJudge.androidPath(points) }
    // The judged mask is the filled letter, or the path stroked 60 wide by default.
    val model = remember { if (letter) TraceJudge.fillMask(path) else TraceJudge.pathMask(points, g.tol.optDouble("width", 60.0).toFloat()) }
    // 40 by default for the "px" tolerance.
    val judge = remember { TraceJudge(model, g.tol.optDouble("px", 40.0).toFloat()) }
    val engine = remember {
        // The brush uses the kid's colour, with a default size of 36.
        PaintEngine().apply { color = kidColor(kid).toArgb(); size = g.tol.optDouble("brush", 36.0).toFloat() }
    }
    val view = remember { ArtView() }
    // The guide layer shows the model mask in a fixed pale tint.
    val guide = remember { GuideLayer(null, model.asImageBitmap(), Color(0xFFD5D8E4), true) { 0.7f } }
    val passed = remember { mutableStateOf(false) }
    val cov = remember { mutableFloatStateOf(0f) }
    val lastActions = remember { mutableIntStateOf(0) }
    // Chaque trait fini (ou annulé, ou effacé) change le nombre d'actions : le tracé est jugé.
    LaunchedEffect(engine) {
        snapshotFlow { engine.actions }
            .collect(MontessoriTraceGameEmit(engine, judge, needOn, fb, needCov, { later(0) }, lastActions, passed, cov))
    }
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
        BoxWithConstraints(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
            with(MontessoriTraceGameSheet(engine, view, guide, path, letter, step, passed)) { Content() }
        }
        Column(
            Modifier.width(280.dp), horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) { TraceSideContent(letter, step, text, needCov, engine, judge, cov).invoke() }
    }
}

/** La feuille du tracé : la toile, et par-dessus le modèle (contour de la lettre, chemin en pointillé), vert une fois réussi. */
@Composable
fun TraceSheet(
    engine: PaintEngine, view: ArtView, layer: GuideLayer, path: android.graphics.Path,
    isLetter: Boolean, spec: JSONObject, passed: Boolean,
) {
    Box(Modifier.fillMaxSize()) {
        ArtCanvas(engine, view, Modifier.fillMaxSize(), layer)
        // The outline turns green once passed; until then it uses the step's colour, with a
        // default value.
        val ink = if (passed) Pal.good else Montessori.color(spec.optString("color", "#9A9EB8"))
        Canvas(
            Modifier.fillMaxSize().clip(RoundedCornerShape(14.dp)).graphicsLayer {
                scaleX = view.scale
                scaleY = view.scale
                translationX = view.tx
                translationY = view.ty
            },
        ) {
            // Maps engine pixels to canvas pixels: an engine width of 1280 drawn 640 wide gives k
            // = 0.5.
            val k = size.width / engine.width
            val p = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                style = android.graphics.Paint.Style.STROKE
                strokeWidth = 5f
                color = ink.toArgb()
                // Letters are drawn as a solid outline; paths are dashed, 28 on and 20 off.
                if (!isLetter) pathEffect = android.graphics.DashPathEffect(floatArrayOf(28f, 20f), 0f)
            }
            drawIntoCanvas { c ->
                c.nativeCanvas.save()
                c.nativeCanvas.scale(k, k)
                c.nativeCanvas.drawPath(path, p)
                c.nativeCanvas.restore()
            }
        }
    }
}
