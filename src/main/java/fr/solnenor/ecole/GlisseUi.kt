/*
 * Runs the sliding-crate puzzle screen and draws its board on a Canvas. GlisseScreen restores the
 * current level from the store and keys all per-attempt state on the level and the retry count.
 * Drag gestures on GlisseBoard become whole-cell moves, which play passes to Glisse.play. Each
 * accepted move pushes the old packed position onto history, and a solved position records
 * progress and animates the gold crate out through the door. Hints come from the level's stored
 * solution at the start, and otherwise from the solver on a background dispatcher. A hint is
 * dropped if the position has changed by the time it arrives.
 */
package fr.solnenor.ecole

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Écran « Glisse-caisses » + plateau en Canvas.
 * Les mécaniques vivent dans [Glisse].
 */

private const val DOOR = 0.7f

/** Côté d'une case : 6 cases de haut, et 6 cases plus la porte en largeur. */
private fun cellSize(width: Float, height: Float) = min(height / 6f, width / (6f + DOOR))

/** La règle du jeu, telle qu'on l'affiche au joueur. */
const val GLISSE_RULE =
    "Fais glisser les caisses dans leur sens : à gauche ou à droite si elles sont " +
    "couchées, en haut ou en bas si elles sont debout. Libère le chemin pour que " +
    "la caisse dorée sorte par la porte, à droite."

/** Couleurs des caisses ordinaires ; la caisse 0, dorée, a sa propre couleur. */
private val CRATE_COLORS = listOf(
    Brand.blue, Brand.pink, Brand.cyan, Brand.violet, Pal.code,
    Pal.languages, Brand.sky, Pal.experiments, Pal.stories,
)

@Composable
fun GlisseScreen(kid: Kid, back: () -> Unit) {
    val store = LocalStore.current
    // Lu pour que l'écran se recompose quand le store change.
    store.version.intValue
    val context = LocalContext.current
    // remember has no key, so the level list is loaded once while the screen stays composed, even
    // if the context changes.
    val levels = remember { Glisse.levels(context) }

    var levelId by remember {
        // A stored level outside 1..levels.size falls back to 1. For example, a stored 0, or 12
        // when only 10 levels exist, starts level 1.
        mutableIntStateOf(
            store.logicLevel(kid, "glisse")
                .takeIf { it in 1..levels.size } ?: 1,
        )
    }
    // This also runs on the first composition, so the possibly corrected starting level is written
    // back to the store right away.
    LaunchedEffect(levelId) { store.setLogicLevel(kid, "glisse", levelId) }
    // coerceIn keeps the index valid even if levelId ever leaves 1..levels.size, for example by
    // clamping 0 to index 0.
    val level = levels[(levelId - 1).coerceIn(0, levels.lastIndex)]
    val layout = level.layout
    // Le plus haut niveau ouvert : jamais moins que le niveau joué.
    val openMax = maxOf(store.logicMax(kid, "glisse"), levelId, 1)

    // Le niveau et chaque essai sont une clé Compose : changer l'un ou l'autre
    // remonte un plateau à zéro (les progrès, eux, sont en store).
    var round by remember { mutableIntStateOf(0) }
    // Everything remembered inside this block is rebuilt on each new key, the solver and the exit
    // animation included. Pressing Recommencer therefore also discards any work the solver has
    // cached.
    key(levelId, round) {
        // This scope belongs to the keyed block, so leaving it cancels a pending hint search or
        // exit animation along with it.
        val scope = rememberCoroutineScope()
        // The whole board is one packed Long, which Glisse reads and produces. The screen only
        // stores it and compares it.
        var position by remember { mutableLongStateOf(layout.start) }
        // This is a stack of earlier positions for undo, with one entry pushed per accepted move.
        // It is empty exactly when the board is back at layout.start.
        val history = remember { mutableStateListOf<Long>() }
        var won by remember { mutableStateOf(false) }
        // The count only ever grows: undo pops history but leaves moves as it is.
        var moves by remember { mutableIntStateOf(0) }
        var hint by remember { mutableStateOf<Glisse.Move?>(null) }
        var note by remember { mutableStateOf<String?>(null) }
        var thinking by remember { mutableStateOf(false) }
        // Le solveur du niveau, gardé d'un coup à l'autre.
        val solver = remember { Glisse.Solver(layout) }
        // Progression de la sortie de la caisse dorée (0 → 1) quand on gagne.
        val exit = remember { Animatable(0f) }

        // Moves after a win and zero-cell drags are ignored. A null from Glisse.play rejects the
        // move and changes nothing. history is pushed before position is replaced, so undo can
        // restore the previous position. moves is incremented before the win check, so the winning
        // move counts toward the record. For example, winning level 3 of 10 in 7 moves opens level
        // 4 and stores 7 as the best.
        fun play(i: Int, delta: Int) {
            if (won || delta == 0) return
            // Nothing changes when the move is rejected, and the board's drag offset has already
            // been cleared, so the crate returns to its cell.
            val next = Glisse.play(layout, position, Glisse.Move(i, delta)) ?: return
            history.add(position)
            position = next
            moves++
            hint = null
            // Any earlier hint or "no way out" note referred to the old position, so both are
            // cleared.
            note = null
            if (Glisse.solved(next)) {
                won = true
                // min keeps the saved level at the last level after that level is won.
                store.setLogicLevel(kid, "glisse", min(levelId + 1, levels.size))
                store.setLogicBest(kid, "glisse", levelId, moves)
                store.report(kid, "glisse", true)
                // The reward depends on the level's known best length: best 8 gives 1, best 14
                // gives 2. The win message in the panel uses the same threshold of 10.
                store.earn(kid, if (level.best < 10) 1 else 2)
                Fx.party(true)
                // The animation drives exit.value from 0 to 1 over 650 ms. GlisseBoard reads that
                // value as exitProgress to slide the gold crate.
                scope.launch { exit.animateTo(1f, tween(650, easing = FastOutSlowInEasing)) }
            }
        }

        fun askHint() {
            // Calls are ignored once the puzzle is won or while a search is still running, so only
            // one search runs at a time.
            if (won || thinking) return
            note = null
            if (history.isEmpty()) {
                // Au départ, le premier coup de la solution connue suffit.
                hint = level.solution.firstOrNull()
                return
            }
            // Le solveur tourne hors du fil principal ; on mémorise la position
            // interrogée pour ignorer le résultat si un coup arrive entre-temps.
            val asked = position
            // thinking disables the board, but the undo button stays active during a search. That
            // is why the result is checked against position below.
            thinking = true
            scope.launch {
                val h = try {
                    // The search runs on Dispatchers.Default. The solver is remembered per
                    // attempt, so later calls reuse the same instance.
                    withContext(Dispatchers.Default) { hintFor(solver, asked) }
                } finally {
                    // Putting this in finally re-enables the board and the hint button even if the
                    // search throws or the coroutine is cancelled.
                    thinking = false
                }
                // Le verdict n'est valable que pour la position interrogée : si la
                // partie a avancé (coup, ou annulation), on le jette sans rien afficher.
                if (asked != position) return@launch
                hint = h
                // A null from the solver is read as "the gold crate cannot get out from here", and
                // the note shows that message.
                if (h == null) note =
                    "La caisse dorée ne peut plus sortir d'ici. Annule un coup ou recommence."
            }
        }

        Screen(
            "Glisse-caisses · niveau $levelId",
            kid,
            back,
        ) { pad ->
            BoxWithConstraints(
                Modifier.padding(pad).fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                // In landscape the board and the panel sit side by side. Otherwise they are
                // stacked.
                val wide = maxWidth > maxHeight
                // The board and the panel are composable lambdas, so both layouts below can place
                // them with different modifiers.
                val boardArea = @Composable { m: Modifier ->
                    Box(
                        m.border(
                            3.dp,
                            Brush.verticalGradient(listOf(Brand.gold, Brand.sky)),
                            RoundedCornerShape(8.dp),
                        ).padding(6.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Input is off after a win and during a hint search. The last lambda sends
                        // a crate index and a signed cell count on to play.
                        GlisseBoard(
                            layout,
                            position,
                            hint,
                            !won && !thinking,
                            exit.value,
                            Modifier.fillMaxSize(),
                        ) { i, d -> play(i, d) }
                    }
                }
                val panel = @Composable { m: Modifier ->
                    Column(m.verticalScroll(rememberScrollState())) {
                        // Choosing a level changes levelId, which changes the key. That mounts a
                        // fresh board, and the LaunchedEffect saves the new level.
                        LevelStrip(levels.size, levelId, openMax) { levelId = it }
                        Text(level.name, fontWeight = FontWeight.Bold, fontSize = 17.sp,
                            modifier = Modifier.padding(horizontal = 4.dp))
                        Text(
                            "💡 ${category(level.bestKey)}",
                            style = MaterialTheme.typography.bodyMedium, color = Pal.soft,
                            modifier = Modifier.padding(horizontal = 4.dp),
                        )
                        // The stored record is appended only when it exists and is positive. With
                        // a record of 0 or none, only "N coups" appears.
                        Text(
                            "${level.best} coups" +
                                store.logicBest(kid, "glisse", levelId)
                                    ?.takeIf { it > 0 }?.let { " · ton record : $it" }.orEmpty(),
                            style = MaterialTheme.typography.bodySmall, color = Pal.soft,
                            modifier = Modifier.padding(start = 4.dp, top = 2.dp, bottom = 6.dp),
                        )

                        PuzzleStatus(
                            if (won) {
                                "🎉 Bravo, tu as fait sortir la caisse dorée !" +
                                    (if (level.best < 10) " Le gâteau est dans la tirelire !"
                                    else " Tu gagnes un cœur !") +
                                    " Prochain niveau au prochain vallon."
                            } else "Coups · $moves",
                            won,
                        )

                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Undo is ignored after a win and when history is empty. It restores
                            // the previous position and clears the hint and note, but leaves the
                            // move count as it is.
                            TextButton({ if (!won) history.removeLastOrNull()?.let { position = it; hint = null; note = null } }) { Text("↶ Annuler") }
                            // Incrementing round changes the key, which resets position, history,
                            // moves, hint and the solver to a fresh attempt.
                            TextButton({ round++ }) { Text("↻ Recommencer") }
                        }

                        // The hint text is worded against the current position, so the named row
                        // or column is where that crate is now.
                        PuzzleHints(
                            rule = GLISSE_RULE,
                            enabled = !won,
                            onReveal = { askHint() },
                            revealed = hint?.let { "${it.dirWord(layout, position)}." },
                            note = note,
                        )
                    }
                }
                if (wide) {
                    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        boardArea(Modifier.weight(1f).fillMaxHeight())
                        panel(Modifier.width(280.dp).fillMaxHeight())
                    }
                } else {
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        boardArea(Modifier.weight(1f).fillMaxWidth())
                        // In the stacked layout the panel is capped at 290 dp, and the board's
                        // weight takes the rest of the height.
                        panel(Modifier.fillMaxWidth().heightIn(max = 290.dp))
                    }
                }
            }
        }
    }
}

/** Le palier d'un niveau, en mots. */
private fun category(bestKey: String): String = when (bestKey) {
    "court" -> "Quelques coups suffisent."
    "moyen" -> "Il faut bien réfléchir."
    else -> "Un long rangement : prends ton temps."
}

// Indice du solveur pour la position donnée.
private fun hintFor(solver: Glisse.Solver, state: Long): Glisse.Move? = solver.hint(state)

/**
 * The nine names follow the order of the nine CRATE_COLORS, so the same index (i - 1) % 9 gives a
 * crate's colour and its name.
 */
private val CRATE_NAMES = listOf(
    "bleue", "rose", "turquoise", "violette", "verte", "orange", "bleu ciel", "rouge", "bleu nuit",
)

/** Le coup en mots : quelle caisse, de combien de cases et dans quel sens. */
private fun Glisse.Move.dirWord(layout: Glisse.Layout, state: Long): String {
    // This gives the crate's length and axis. cell then gives its top-left cell as (row, column).
    val blk = layout.blocks[i]
    // Crate 10 wraps to index 0 and shares crate 1's name and colour, so the text adds its row or
    // column to tell them apart.
    val (r, c) = layout.cell(state, i)
    // Même rang que CRATE_COLORS ; la ligne ou la colonne départage deux caisses de même couleur.
    val crate = if (i == 0) "la caisse dorée"
        else "la caisse ${CRATE_NAMES[(i - 1) % CRATE_NAMES.size]} " +
            if (blk.horizontal) "de la ligne ${r + 1}" else "de la colonne ${c + 1}"
    // The sign of delta gives the direction on the crate's own axis. For example, Move(3, -2) on
    // an upright crate reads "vers le haut".
    val way = when {
        blk.horizontal && delta > 0 -> "vers la droite"
        blk.horizontal -> "vers la gauche"
        delta > 0 -> "vers le bas"
        else -> "vers le haut"
    }
    // delta can be negative, so its absolute value is used for the count and the plural: -2 gives
    // "2 cases" and 1 gives "1 case".
    val n = kotlin.math.abs(delta)
    return "Fais glisser $crate de $n case${if (n > 1) "s" else ""} $way"
}

/** Les niveaux en pastilles : le niveau joué en couleur, ceux pas encore ouverts grisés. */
@Composable
private fun LevelStrip(count: Int, current: Int, openMax: Int, onPick: (Int) -> Unit) {
    // The strip scrolls sideways, so any number of levels fits on one line.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for (n in 1..count) {
            // With openMax 4 and 10 levels, levels 1 to 4 are open and 5 to 10 are greyed out and
            // cannot be clicked.
            val open = n <= openMax
            // The current level is also not clickable, so picking it again does not reset the
            // attempt.
            Box(
                Modifier.size(36.dp).clip(CircleShape)
                    .background(if (n == current) Pal.logic else if (open) Color.White else Color(0xFFDDE1EE))
                    .clickable(enabled = open && n != current) { onPick(n) },
                contentAlignment = Alignment.Center,
            ) {
                Text("$n", fontWeight = FontWeight.Bold,
                    color = if (n == current) Color.White else if (open) Pal.ink else Pal.soft)
            }
        }
    }
}

/** La ligne d'état : les coups joués, ou le message de victoire. */
@Composable
private fun PuzzleStatus(text: String, won: Boolean) {
    // The win text is larger and bolder and uses the success colour.
    Text(
        text, Modifier.padding(4.dp), fontSize = if (won) 18.sp else 16.sp,
        fontWeight = if (won) FontWeight.ExtraBold else FontWeight.SemiBold,
        color = if (won) Pal.good else Pal.ink,
    )
}

/** La règle, le bouton d'indice, l'indice donné et la note éventuelle. */
@Composable
private fun PuzzleHints(rule: String, enabled: Boolean, onReveal: () -> Unit, revealed: String?, note: String?) {
    // The note, when present, shows under the revealed hint.
    Column(Modifier.padding(4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(rule, fontSize = 14.sp, color = Pal.soft)
        // The hint button is disabled only after a win. During a search, askHint itself ignores
        // the tap.
        TextButton(onReveal, enabled = enabled) { Text("💡 Un indice") }
        revealed?.let { Text(it, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Pal.ink) }
        note?.let { Text(it, fontSize = 15.sp, color = Pal.bad) }
    }
}

// ── le plateau ───────────────────────────────────────────────────────────

@Composable
private fun GlisseBoard(
    layout: Glisse.Layout,
    state: Long,
    /** Le coup suggéré, s'il y en a un : case d'arrivée en pointillés,
     *  caisse qui pulse et flèche du sens à suivre. */
    hint: Glisse.Move?,
    enabled: Boolean,
    /** 0 → 1 : la caisse dorée sort par la porte à la victoire. */
    exitProgress: Float,
    modifier: Modifier,
    onMove: (block: Int, delta: Int) -> Unit,
) {
    // Caisse en cours de glissement et son décalage, en cases, le long de son axe.
    var drag by remember { mutableStateOf<Pair<Int, Float>?>(null) }
    // Le geste ne redémarre pas à chaque recomposition : il relit ces valeurs via State.
    val stateNow = rememberUpdatedState(state)
    // The pointerInput block below is keyed on Unit, so it never restarts. It reads these holders
    // to see the latest board, input flag and callback.
    val layoutNow = rememberUpdatedState(layout)
    val enabledNow = rememberUpdatedState(enabled)
    val onMoveNow = rememberUpdatedState(onMove)

    // Le coup suggéré pulse tant qu'il est affiché.
    val intensite = if (hint != null) {
        // The hint pulses from 0 to 1 and back, taking 900 ms each way. With no hint the intensity
        // is 0.
        val ciel = rememberInfiniteTransition("hint")
        ciel.animateFloat(
            0f, 1f,
            infiniteRepeatable(tween(900), RepeatMode.Reverse),
            "pulse",
        ).value
    } else 0f

    // The test tag lets UI tests find the board. pointerInput(Unit) installs the gesture loop once
    // for the board's lifetime.
    Canvas(
        modifier.clipToBounds().testTag("glisse-board").pointerInput(Unit) {
            awaitEachGesture {
                val down = awaitFirstDown()
                // Returning ends this gesture. awaitEachGesture then waits for every pointer to
                // lift before it listens for a new touch.
                if (!enabledNow.value) return@awaitEachGesture
                val layout = layoutNow.value
                val st = stateNow.value
                // Le plateau fait 6 cases de haut.
                val cell = cellSize(size.width.toFloat(), size.height.toFloat())
                // toInt truncates, so x = 2.9 cells falls in column 2. Touches that hit no crate
                // end the gesture below.
                val col = (down.position.x / cell).toInt()
                val row = (down.position.y / cell).toInt()
                // This picks the first crate whose cells contain the touched cell. A horizontal
                // crate at row 2, column 1 with length 2 covers row 2, columns 1 and 2.
                val b = (0 until layout.n).firstOrNull {
                    val blk = layout.blocks[it]
                    val (r, c) = layout.cell(st, it)
                    if (blk.horizontal) row == r && col in c until c + blk.len
                    else col == c && row in r until r + blk.len
                } ?: return@awaitEachGesture
                val horizontal = layout.blocks[b].horizontal
                var offset = 0f
                drag = b to 0f
                while (true) {
                    // Only the finger that started the gesture is followed. If it disappears from
                    // the event, the drag ends.
                    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) break
                    val moved = change.positionChange()
                    // Only movement along the crate's axis counts, so a sideways wobble is
                    // ignored.
                    offset += if (horizontal) moved.x else moved.y
                    // The offset is stored in cells so the Canvas can draw the crate between cells
                    // while it is being dragged.
                    drag = b to offset / cell
                    change.consume()
                }
                // The live offset is cleared before the move is sent, so a rejected move leaves
                // the crate drawn in its old cell.
                drag = null
                // Fin du geste : la caisse se cale sur la case la plus proche.
                val steps = (offset / cell).roundToInt()
                if (steps != 0) onMoveNow.value(b, steps)
            }
        },
    ) {
        // Le plateau fait 6 cases de haut ; la porte et le quai occupent la droite.
        val cell = cellSize(size.width, size.height)
        // The board is 6 cells wide, and the door and quay strip take whatever width is left on
        // the right.
        drawQuay(cell, 6f * cell)

        // ── 1. la case d'arrivée du coup suggéré, en pointillés ───────────────
        if (hint != null) {
            // The target area is the crate moved by delta along its axis. A horizontal length-2
            // crate at row 2, column 1 with delta +3 gets a dashed outline at column 4, 2 cells
            // wide.
            val blk = layout.blocks[hint.i]
            val (row, col) = layout.cell(state, hint.i)
            val r = if (!blk.horizontal) row + hint.delta else row
            val c = if (blk.horizontal) col + hint.delta else col
            val w = if (blk.horizontal) blk.len * cell else cell
            val h = if (blk.horizontal) cell else blk.len * cell
            // The outline alpha runs from 0.55 to 0.9 with the pulse, and it is inset by 0.06 cell
            // on every side.
            drawRoundRect(
                Pal.star.copy(alpha = 0.35f * intensite + 0.55f),
                Offset(c * cell + 0.06f * cell, r * cell + 0.06f * cell),
                Size(w - 0.12f * cell, h - 0.12f * cell),
                CornerRadius(0.14f * cell),
                style = Stroke(
                    cell * 0.07f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(0.2f * cell, 0.12f * cell)),
                ),
            )
        }
        // ── 2. les caisses dans leurs cases exactes ────────────────────────────
        for (b in 0 until layout.n) {
            val blk = layout.blocks[b]
            val (row0, col0) = layout.cell(state, b)
            // Positions are in cell units, so the drag offset and the exit shift can be fractions
            // of a cell.
            var col = col0.toFloat()
            var row = row0.toFloat()
            // Only the crate under the finger gets the live offset, and only along its own axis.
            val shift = drag?.takeIf { it.first == b }?.second ?: 0f
            if (blk.horizontal) col += shift else row += shift
            // Only crate 0 moves with exitProgress: at 1 it is drawn 3.2 cells further right.
            if (b == 0) col += 3.2f * exitProgress   // la sortie par la porte
            val w = if (blk.horizontal) blk.len.toFloat() else 1f
            val h = if (!blk.horizontal) blk.len.toFloat() else 1f
            // The colours cycle for crates after the ninth, in step with CRATE_NAMES.
            val body = if (b == 0) Brand.gold else CRATE_COLORS[(b - 1) % CRATE_COLORS.size]
            // The suggested crate gets the pulse intensity as its glow, and every other crate gets
            // -1, which means no frame.
            val aiguille = hint != null && hint.i == b
            val dragged = drag?.first == b
            drawCrate(Offset(col * cell, row * cell), Size(w * cell, h * cell), cell,
                body, gold = b == 0, horizontal = blk.horizontal, lifted = dragged,
                glow = if (aiguille) intensite else -1f)
        }

        // ── 3. le coup suggéré : une flèche dans le sens du glissement ─────────
        if (hint != null) {
            val blk = layout.blocks[hint.i]
            val (row, col) = layout.cell(state, hint.i)
            // The arrow is centred on the crate as it stands now, not on its target cell.
            val cx = (col + if (blk.horizontal) blk.len / 2f else 0.5f) * cell
            val cy = (row + if (!blk.horizontal) blk.len / 2f else 0.5f) * cell
            // sx and sy form a unit vector along the suggested direction, so exactly one of them
            // is non-zero.
            val sx = if (blk.horizontal) if (hint.delta > 0) 1f else -1f else 0f
            val sy = if (blk.horizontal) 0f else if (hint.delta > 0) 1f else -1f
            // The shaft runs 0.3 cell either side of the centre. For a leftward move, sx = -1 puts
            // the tip 0.3 cell to the left.
            val reach = sx * cell * 0.30f; val rise = sy * cell * 0.30f
            val tail = Offset(cx - reach, cy - rise)
            val tip = Offset(cx + reach, cy + rise)
            // recul steps back from the tip and aile is the perpendicular offset. Adding and
            // subtracting aile gives the two barbs of the arrowhead.
            val recul = Offset(-sx * cell * 0.18f, -sy * cell * 0.18f)
            val aile = Offset(-sy * cell * 0.15f, sx * cell * 0.15f)
            val trait = cell * 0.10f
            drawLine(Color.White, tail, tip, trait, StrokeCap.Round)
            drawLine(Color.White, tip, tip + recul + aile, trait, StrokeCap.Round)
            drawLine(Color.White, tip, tip + recul - aile, trait, StrokeCap.Round)
        }
    }
}

/** Le décor : fond, plancher en lattes, rivets, mur percé de la porte et flèche de sortie. */
private fun DrawScope.drawQuay(cell: Float, boardW: Float) {
    // The light tint fills the whole canvas, including the quay strip to the right of the board.
    drawRect(Color(0xFF2F8FC9).copy(alpha = 0.25f), size = size)
    drawRoundRect(Color(0xFFC9A36E), size = Size(boardW, size.height), cornerRadius = CornerRadius(0.2f * cell))
    // There are 12 planks of half a cell each, which fills the 6-cell height. The planks alternate
    // between two shades.
    for (i in 0 until 12) {
        val y = i * cell / 2f
        drawRect(Color(if (i % 2 == 0) 0xFFD4B07B else 0xFFC59D66), Offset(0.04f * cell, y + 0.02f * cell),
            Size(boardW - 0.08f * cell, cell / 2f - 0.04f * cell))
    }
    // The rivets sit at the 7 × 7 grid corners of the 6 × 6 board.
    for (r in 0 until 7) for (c in 0 until 7)
        drawCircle(Color(0xFF8A6A42).copy(alpha = 0.45f), cell * 0.035f, Offset(c * cell, r * cell))

    // le mur de droite, ouvert sur la troisième rangée
    val doorTop = 2 * cell
    val wall = Color(0xFF6E4B2A)
    val wallX = boardW - cell * 0.08f
    // The wall is split into two pieces, leaving a gap one cell high from doorTop to doorTop +
    // cell.
    drawRect(wall, Offset(wallX, 0f), Size(0.16f * cell, doorTop))
    drawRect(Color(0xFF6E4B2A), Offset(wallX, doorTop + cell),
        Size(0.16f * cell, size.height - doorTop - cell))
    // This band extends the door opening across the strip to the canvas edge, inset by 0.08 cell
    // top and bottom.
    drawRect(Brand.gold.copy(alpha = 0.35f), Offset(boardW, doorTop + cell * 0.08f),
        Size(size.width - boardW, cell * 0.84f))
    // The two rails fall at doorTop + 0.08 cell and doorTop + 0.92 cell, along the edges of the
    // band.
    for (i in 0 until 2) {
        val y = (i * 0.84f + 0.08f) * cell + doorTop
        drawLine(Color(0xFF6E4B2A), Offset(boardW - 0.1f * cell, y), Offset(size.width, y),
            cell * 0.08f, StrokeCap.Round)
    }
    // la flèche de sortie, dans la porte
    val mid = doorTop + cell / 2f
    // The exit arrow spans the middle half of the strip, from 25 % to 75 % of its width.
    val x1 = (size.width - boardW) * 0.25f + boardW
    val x2 = boardW + (size.width - boardW) * 0.75f
    val arrowWidth = cell * 0.07f
    drawLine(Brand.navy.copy(alpha = 0.55f), Offset(x1, mid), Offset(x2, mid), arrowWidth, StrokeCap.Round)
    drawLine(Brand.navy.copy(alpha = 0.55f), Offset(x2, mid),
        Offset(x2 - 0.14f * cell, mid - 0.13f * cell), arrowWidth, StrokeCap.Round)
    drawLine(Brand.navy.copy(alpha = 0.55f), Offset(x2, mid),
        Offset(x2 - 0.14f * cell, mid + 0.13f * cell), arrowWidth, StrokeCap.Round)
}

/**
 * Draws one crate in layers from the bottom up: shadow, panel, slats, frame and diagonal, then the
 * star on the gold crate, the hint frame and the lifted outline. Later layers cover earlier ones.
 */
private fun DrawScope.drawCrate(
    topLeft: Offset, sz: Size, cell: Float, color: Color,
    gold: Boolean, horizontal: Boolean, lifted: Boolean,
    /** ≥ 0 : intensité du cadre du coup suggéré ; < 0 : pas de cadre. */
    glow: Float,
) {
    // Every layer is inset by pad, so neighbouring crates keep a visible gap between them.
    val pad = cell * 0.07f
    val inner = Size(sz.width - 2 * pad, sz.height - 2 * pad)
    val corner = CornerRadius(cell * 0.12f)
    // face is the colour darkened by 35 %, used for the slats, the frame and the diagonal.
    val face = lerp(color, Color.Black, 0.35f)
    // ombre (plus forte quand on la soulève)
    drawRoundRect(Color.Black.copy(alpha = if (lifted) 0.22f else 0.14f),
        topLeft + Offset(pad, pad + cell * if (lifted) 0.09f else 0.05f), inner, corner)
    // panneau peint + ses lames, dans le sens de la caisse
    drawRoundRect(lerp(color, Color.White, 0.08f), topLeft + Offset(pad, pad), inner, corner)
    // The two slats divide the panel into thirds along the crate's length: horizontal lines for a
    // lying crate and vertical lines for an upright one.
    for (k in 1..2) if (horizontal) {
        val y = topLeft.y + pad + inner.height * k / 3f
        drawLine(face.copy(alpha = 0.45f), Offset(topLeft.x + pad + pad, y), Offset(topLeft.x + pad + inner.width - pad, y), cell * 0.025f)
    } else {
        val x = topLeft.x + pad + inner.width * k / 3f
        drawLine(face.copy(alpha = 0.45f), Offset(x, topLeft.y + pad + pad), Offset(x, topLeft.y + pad + inner.height - pad), cell * 0.025f)
    }
    // cadre de renfort + sa diagonale
    drawRoundRect(face, topLeft + Offset(pad + cell * 0.045f, pad + cell * 0.045f),
        Size(inner.width - cell * 0.09f, inner.height - cell * 0.09f), corner, style = Stroke(cell * 0.09f))
    // The diagonal always runs from the top-left corner to the bottom-right corner, whatever the
    // crate's direction.
    drawLine(face.copy(alpha = 0.7f), topLeft + Offset(pad + cell * 0.09f, pad + cell * 0.09f),
        topLeft + Offset(pad + inner.width - cell * 0.09f, pad + inner.height - cell * 0.09f),
        cell * 0.06f, StrokeCap.Round)
    if (gold) {
        // The star is centred on the inner panel, with an outer radius of 0.24 cell.
        drawStar(topLeft + Offset(pad + inner.width / 2f, pad + inner.height / 2f), cell * 0.24f, Color.White)
        drawRoundRect(Color.White.copy(alpha = 0.5f), topLeft + Offset(pad, pad), inner, corner,
            style = Stroke(cell * 0.03f))
    }
    // la caisse du coup suggéré : un cadre qui pulse
    if (glow >= 0f) {
        // The frame alpha follows the pulse, from 0.5 at glow 0 up to 1 at glow 1.
        drawRoundRect(Pal.star.copy(alpha = 0.5f + 0.5f * glow), topLeft + Offset(pad, pad), inner,
            corner, style = Stroke(cell * 0.08f))
    }
    // The white outline marks the crate being dragged, together with the deeper shadow drawn at
    // the start.
    if (lifted) drawRoundRect(Color.White, topLeft + Offset(pad, pad), inner, corner, style = Stroke(cell * 0.05f))
}

/**
 * Draws a filled five-pointed star centred at c with outer radius r.
 */
private fun DrawScope.drawStar(c: Offset, r: Float, color: Color) {
    val path = Path()
    // The ten vertices alternate between the outer radius and 0.45 of it, 36° apart. The first
    // vertex is the top point at angle π/2.
    for (i in 0 until 10) {
        val rr = if (i % 2 == 0) r else r * 0.45f
        val a = PI / 2 + PI * i / 5
        // The sine is subtracted because screen y grows downward, so angle π/2 gives the point
        // above the centre.
        val pt = Offset(c.x + (rr * cos(a)).toFloat(), c.y - (rr * sin(a)).toFloat())
        if (i == 0) path.moveTo(pt.x, pt.y) else path.lineTo(pt.x, pt.y)
    }
    path.close()
    drawPath(path, color)
}
