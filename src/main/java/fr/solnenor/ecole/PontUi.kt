/*
 * Draws and drives a number-path puzzle: starting from a flag island, the child adds islands one
 * by one until the lighthouse island, and the sum of their values must match the level's total
 * exactly on arrival. PontScreen restores the saved level and keys all round state on the level
 * and round numbers, so changing either rebuilds it from scratch. tap applies one touch to the
 * path: it undoes a step, refuses with a message and a red flash, or appends the island and checks
 * for a win. askHint runs the solver on a background dispatcher and drops its answer if the path
 * changed meanwhile. PontBoard paints the board on a Canvas and maps each tap to the nearest
 * island centre. All rule decisions (refusal, total, solved) come from Pont.
 */
package fr.solnenor.ecole

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.sqrt

/**
 * Pont des chiffres — l'écran et sa mécanique de tactile. Les règles
 * (construction, refus, résolution) sont dans [Pont] : ici on ne fait que les
 * montrer, et surtout rester STRICT dans ce qu'on accepte.
 */

/** La règle du jeu. */
const val PONT_RULE = "Pars du drapeau et touche les îles une par une jusqu'au " +
    "phare. Un pont va tout droit, sur une ligne ou une colonne, sans passer par " +
    "une autre île ni croiser un autre pont. Additionne les nombres des îles : en " +
    "arrivant au phare, tu dois avoir le total exact."

// La palette du pont — l'eau, le sable, les îles.
private val SEA_TOP = Color(0xFF8FD6F5)
private val SEA_BOTTOM = Color(0xFF3E9FD8)
private val SAND = Color(0xFFFFE7B0)
private val GRASS = Color(0xFF5CB85C)
/**
 * The two wood tones are shared by the bridge deck, its planks and rails, the flag mast and
 * nothing else in this file.
 */
private val WOOD = Color(0xFFB9783F)
private val WOOD_DARK = Color(0xFF7A4A22)

/** Le message affiché selon ce qui bloque. */
private fun refusalText(reason: Pont.Refusal, level: Pont.Level, sum: Int): String = when (reason) {
    Pont.Refusal.NO_BRIDGE -> "Pas de pont entre ces deux îles : elles doivent être sur " +
        "la même ligne ou la même colonne, sans île entre elles."
    Pont.Refusal.CROSSING -> "Ce pont croiserait un autre pont."
    Pont.Refusal.VISITED -> "Tu es déjà passé par cette île."
    Pont.Refusal.OVER -> "Le total dépasse ${level.total}."
    // The sum passed in already includes the tapped island, so it shows the total the child would
    // reach: with a total of 10, a path worth 4 and a lighthouse worth 3, it reads 7.
    Pont.Refusal.EARLY -> "Pour entrer au phare, il faut ${level.total} pile. Là, tu " +
        "aurais $sum."
    Pont.Refusal.FINISHED -> "Le chemin est déjà arrivé au phare."
}

/**
 * PontScreen owns the level selection and all per-round state, then hands everything to the board
 * content as state holders it can mutate.
 */
@Composable
fun PontScreen(kid: Kid, back: () -> Unit) {
    val store = LocalStore.current
    // Reading the version value subscribes this composable to store changes, so the saved level
    // and maximum are read again whenever it changes; the value itself is not used.
    store.version.intValue
    val context = LocalContext.current

    // Levels are loaded once and kept for as long as this screen stays in composition.
    val levels = remember { Pont.levels(context) }
    val levelId = remember {
        // A saved level outside 1..levels.size falls back to 1: with 10 levels, a stored 12 starts
        // at level 1.
        mutableIntStateOf(store.logicLevel(kid, "pont").takeIf { it in 1..levels.size } ?: 1)
    }
    // Saves the level each time it changes, including the first value read above.
    LaunchedEffect(levelId.intValue) { store.setLogicLevel(kid, "pont", levelId.intValue) }

    // Incrementing round restarts the same level, because it is one of the keys below and discards
    // everything remembered inside.
    val round = remember { mutableIntStateOf(0) }
    // levelId is 1-based; coerceIn keeps the index valid even if levelId drifts out of range.
    val level = levels[(levelId.intValue - 1).coerceIn(0, levels.lastIndex)]
    // The open limit is never below 1 or below the current level: a stored maximum of 3 while on
    // level 5 gives 5.
    val maxOpen = maxOf(store.logicMax(kid, "pont"), maxOf(1, levelId.intValue))

    // Tout l'état de la partie repart de zéro à chaque niveau ou nouvelle manche.
    key(levelId.intValue, round.intValue) {
        // The scope lives inside the key, so a hint still being computed is cancelled when the
        // level or round changes.
        val scope = rememberCoroutineScope()

        // Le chemin : une liste d'îles. Le drapeau est le point de départ.
        val path = remember { mutableStateListOf(level.start) }
        val won = remember { mutableStateOf(false) }
        val note = remember { mutableStateOf<String?>(null) }
        // hint and flash hold island indices (the suggested one, the refused one); thinking blocks
        // a second hint request while one runs.
        val hint = remember { mutableStateOf<Int?>(null) }
        val flash = remember { mutableStateOf<Int?>(null) }
        val thinking = remember { mutableStateOf(false) }

        // One solver per level and round, kept across recompositions.
        val solver = remember { Pont.Solver(level) }
        // Recomputed on every recomposition from the current path, so it never falls out of step
        // with it.
        val sum = Pont.total(level, path)

        // Effacer le voyant rouge après un instant.
        LaunchedEffect(flash.value) {
            // The effect restarts whenever flash changes, so each new refused island gets its own
            // 700 ms before the red ring clears.
            if (flash.value != null) {
                delay(700)
                flash.value = null
            }
        }

        Screen("Le pont des chiffres · niveau ${levelId.intValue}", kid, back) { pad ->
            BoxWithConstraints(
                Modifier.padding(pad).fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                PontScreenBoardContent(level, path, sum, store, kid, levels, hint, flash, won, note, levelId,
                    scope, solver, round, thinking, maxOpen)
            }
        }
    }
}

// On annule le dernier mouvement.
internal fun undo(
    path: SnapshotStateList<Int>, won: MutableState<Boolean>, note: MutableState<String?>, hint: MutableState<Int?>,
) {
    // The start island is never removed, and nothing moves once the level is won; note and hint
    // are cleared because they describe the previous path.
    if (!won.value && path.size > 1) {
        path.removeAt(path.lastIndex)
        note.value = null
        hint.value = null
    }
}

/**
 * Checks run in a fixed order: already won, tap on the current island (undo), tap on the flag at
 * the start, rule refusal, then accept.
 */
internal fun tap(
    path: SnapshotStateList<Int>, level: Pont.Level, sum: Int, store: Store, kid: Kid, levels: List<Pont.Level>,
    won: MutableState<Boolean>, note: MutableState<String?>, hint: MutableState<Int?>, flash: MutableState<Int?>,
    levelId: MutableIntState, island: Int,
) {
    // After a win, the path is frozen until the level or round changes.
    if (won.value) return
    // Toucher l'île où se tient le chemin annule le dernier pont.
    if (path.size > 1 && island == path.last()) {
        // Tapping the island where the path currently stands removes the last bridge.
        undo(path, won, note, hint)
        return
    }
    // At the very start, tapping the flag itself gets guidance rather than a refusal.
    if (path.size == 1 && island == level.start) {
        note.value = "Le chemin part du drapeau. Touche une île reliée à lui par un pont."
        return
    }
    // A null result means Pont accepts this island as the next step.
    val refused = Pont.refusal(level, path, island)
    if (refused != null) {
        note.value = refusalText(refused, level, sum + level.islands[island].v)
        // Setting flash draws the red ring and starts the 700 ms clearing effect.
        flash.value = island
        return
    }
    path.add(island)
    note.value = null
    hint.value = null
    // The win check happens after adding the island. The reward is 1 for the first half of the
    // levels and 2 after: with 10 levels, levels 1–5 earn 1 and 6–10 earn 2. The saved level is
    // capped at the last level.
    if (Pont.solved(level, path)) {
        won.value = true
        store.setLogicLevel(kid, "pont", minOf(levelId.intValue + 1, levels.size))
        store.report(kid, "pont", true)
        store.earn(kid, if (levelId.intValue <= levels.size / 2) 1 else 2)
        Fx.party(true)
    }
}

// Le conseil se calcule hors du fil principal ; on l'ignore si le chemin a bougé entre-temps.
internal fun askHint(
    path: SnapshotStateList<Int>, level: Pont.Level, scope: CoroutineScope, solver: Pont.Solver,
    won: MutableState<Boolean>, thinking: MutableState<Boolean>, note: MutableState<String?>,
    hint: MutableState<Int?>, flash: MutableState<Int?>,
) {
    // Ignored once the level is won or while a hint is still being computed.
    if (won.value || thinking.value) return
    note.value = null
    // A fixed copy of the path, used both by the background search and to detect later changes.
    val now = path.toList()
    thinking.value = true
    scope.launch {
        val h = try {
            // The search runs off the main thread on the Default dispatcher.
            withContext(Dispatchers.Default) { hintFor(solver, now) }
        } finally {
            // finally clears thinking even if the search throws or the coroutine is cancelled, so
            // the hint request is not blocked for good.
            thinking.value = false
        }
        // If the child moved while the search ran, the answer refers to an old path and is
        // discarded.
        if (now != path.toList()) return@launch
        when (h) {
            is Pont.Hint.Next -> hint.value = h.island
            Pont.Hint.Back -> {
                hint.value = null
                // Back means no solution from here, so the current island flashes and the note
                // points to undo.
                flash.value = path.last()
                note.value = "Ce chemin ne peut plus arriver au phare avec ${level.total}. " +
                    "Reviens en arrière avec Annuler."
            }
            // No advice: nothing changes on screen.
            null -> {}
        }
    }
}

/**
 * Le damier, dessiné sur canvas : l'eau, les îles, les ponts posés, le drapeau et
 * le phare.
 */
@Composable
internal fun PontBoard(
    level: Pont.Level,
    path: List<Int>,
    hintIsland: Int?,
    flashIsland: Int?,
    enabled: Boolean,
    modifier: Modifier,
    onTap: (Int) -> Unit,
) {
    // A single text measurer is kept across frames for the island numbers.
    val measurer = rememberTextMeasurer()

    // On relit sur place le tap et l'activation : le détecteur de gestes n'est
    // relancé qu'au changement de niveau.
    val latestTap by rememberUpdatedState(onTap)
    val latestEnabled by rememberUpdatedState(enabled)

    // L'île conseillée pulse pour guider l'enfant.
    val pulse = if (hintIsland != null) {
        // The transition exists only while a hint is shown; pulse swings 0→1→0 in 800 ms per
        // direction.
        rememberInfiniteTransition(label = "hint").animateFloat(
            0f,
            1f,
            infiniteRepeatable(tween(800), RepeatMode.Reverse),
            label = "pulse",
        ).value
    } else 0f

    Canvas(
        modifier
            .clipToBounds()
            .testTag("pont-board")
            .pointerInput(level.id) {
                // The handler reads the latest enabled flag and tap callback through the updated
                // states, since this block is kept for the whole level.
                detectTapGestures { p ->
                    if (!latestEnabled) return@detectTapGestures
                    // The cell side comes from the width alone, assuming square cells, so the same
                    // grid drives both hit testing and drawing.
                    val cell = size.width.toFloat() / level.cols
                    var island = -1
                    var gap = Float.MAX_VALUE
                    // Finds the island whose centre is nearest to the touch.
                    level.islands.forEachIndexed { i, isle ->
                        val dx = p.x - (isle.c + 0.5f) * cell
                        val dy = p.y - (isle.r + 0.5f) * cell
                        val distance = sqrt(dx * dx + dy * dy)
                        if (distance < gap) {
                            gap = distance
                            island = i
                        }
                    }
                    // A touch counts only within 0.6 of a cell of that centre, a little larger
                    // than the drawn 0.36 radius: with a cell of 100 px, a touch 70 px away is
                    // ignored.
                    if (island >= 0 && gap < cell * 0.6f) latestTap(island)
                }
            },
    ) {
        // The same cell formula as the hit test, so touches and drawings line up.
        val cell = size.width / level.cols

        // L'eau, avec le reflet du ciel dessus.
        drawRoundRect(
            Brush.verticalGradient(listOf(SEA_TOP, SEA_BOTTOM)),
            cornerRadius = CornerRadius(cell * 0.3f),
        )
        for (r in 0 until level.rows) for (c in 0 until level.cols) {
            // A fixed pattern picks about one cell in four for wave marks, so they never move
            // between frames: (0,0) and (0,4) get one, (1,3) gives 18 % 4 = 2 and gets none.
            if ((r * 3 + c * 5) % 4 == 0) {
                // Waves sit in the lower part of the cell, a quarter cell in from the left.
                val x = (c + 0.25f) * cell
                val y = (r + 0.85f) * cell
                drawArc(
                    Color.White.copy(alpha = 0.25f),
                    200f,
                    140f,
                    useCenter = false,
                    topLeft = Offset(x, y),
                    size = Size(cell * 0.28f, cell * 0.14f),
                    style = Stroke(cell * 0.025f),
                )
                // A second arc, shifted 0.26 cell to the right, makes a double ripple.
                drawArc(
                    Color.White.copy(alpha = 0.25f),
                    200f,
                    140f,
                    useCenter = false,
                    topLeft = Offset(x + cell * 0.26f, y),
                    size = Size(cell * 0.28f, cell * 0.14f),
                    style = Stroke(cell * 0.025f),
                )
            }
        }

        // Pixel centre of an island: row 1, column 2 with a 100 px cell gives (250, 150).
        fun center(i: Int): Offset {
            val isle = level.islands[i]
            return Offset((isle.c + 0.5f) * cell, (isle.r + 0.5f) * cell)
        }

        // Les liaisons possibles : un fil discret, pour qu'on les VOIE.
        val guide = PathEffect.dashPathEffect(floatArrayOf(cell * 0.08f, cell * 0.1f))
        // The from < to check draws a pair listed in both directions only once.
        level.neighbors.forEachIndexed { from, list ->
            for (to in list) {
                if (from < to) drawLine(
                    Color.White.copy(alpha = 0.55f),
                    center(from),
                    center(to),
                    cell * 0.035f,
                    pathEffect = guide,
                )
            }
        }

        // Les ponts posés.
        for (i in 0 until path.size - 1) drawBridge(center(path[i]), center(path[i + 1]), cell)

        // Les îles.
        val onPath = path.toSet()
        // Islands are painted after the bridges, so they cover the bridge ends.
        level.islands.forEachIndexed { i, isle ->
            val at = center(i)
            val radius = cell * 0.36f

            // Le halo qui guide l'enfant.
            if (hintIsland != null && i == hintIsland) {
                // The halo's alpha varies from 0.35 to 0.70 and its radius from 1.30 to 1.42 times
                // the island radius as pulse moves.
                drawCircle(
                    Pal.star.copy(alpha = 0.35f + 0.35f * pulse),
                    radius * (1.3f + 0.12f * pulse),
                    at,
                )
            }

            // L'île : une ombre, l'herbe, puis le sable (doré si le chemin y est passé).
            drawCircle(Color.Black.copy(alpha = 0.15f), radius, at + Offset(0f, cell * 0.05f))
            // Green ring, then an inner disc at 0.8 radius, gold once the path has visited the
            // island.
            drawCircle(GRASS, radius, at)
            drawCircle(if (i in onPath) Brand.gold else SAND, radius * 0.8f, at)

            // L'île où le chemin se tient en ce moment.
            if (i == path.last()) drawCircle(Color.White, radius * 1.08f, at, style = Stroke(cell * 0.06f))
            // Le voyant rouge de l'île refusée.
            if (flashIsland == i) drawCircle(Pal.warnLine, radius * 1.1f, at, style = Stroke(cell * 0.07f))

            // Le nombre.
            drawNumber(measurer, isle.v.toString(), at, cell)

            // Flag and lighthouse are drawn up and to the right of their island, over the island's
            // edge.
            if (i == level.start) drawFlag(at + Offset(radius * 0.55f, -radius * 0.55f), cell)
            if (i == level.end) drawLighthouse(at + Offset(radius * 0.6f, -radius * 0.35f), cell)
        }
    }
}

/** Le nombre de l'île, centré, un peu plus petit quand il a deux caractères ou plus. */
private fun DrawScope.drawNumber(measurer: TextMeasurer, text: String, center: Offset, cell: Float) {
    // Text size follows the cell: with a 100 px cell, one digit gets 36 px and two get 30 px,
    // converted to sp by the draw scope's density.
    val result = measurer.measure(
        text,
        TextStyle(
            color = Pal.ink,
            fontSize = ((if (text.length >= 2) 0.3f else 0.36f) * cell).toSp(),
            fontWeight = FontWeight.ExtraBold,
        ),
    )
    // The measured text box is offset by half its size, so the number is centred on the island.
    drawText(
        result,
        topLeft = Offset(center.x - result.size.width / 2f, center.y - result.size.height / 2f),
    )
}

/** Un pont en bois entre deux îles : tracé, rambarde et planches. */
private fun DrawScope.drawBridge(a: Offset, b: Offset, cell: Float) {
    val delta = b - a
    val length = delta.getDistance()
    // Two identical centres give zero length, and this return prevents dividing by zero below.
    if (length <= 0f) return
    val dir = Offset(delta.x / length, delta.y / length)
    // The direction turned by 90°, used to offset the rails and plank ends on both sides.
    val perp = Offset(-dir.y, dir.x)
    val half = cell * 0.13f

    // Le platelage, les traverses, et ses deux rambardes.
    drawLine(WOOD, a, b, strokeWidth = half * 2f)
    // Planks start 0.1 cell in, repeat every 0.14 cell and stop 0.05 cell before the far end: a
    // 200 px bridge with a 100 px cell gets 14 planks, from 10 to 192 px.
    var along = cell * 0.1f
    while (along < length - cell * 0.05f) {
        val p = a + dir * along
        drawLine(WOOD_DARK, p + perp * half, p - perp * half, strokeWidth = cell * 0.025f)
        along += cell * 0.14f
    }
    // Rails run along both deck edges, drawn last so they cover the plank ends.
    drawLine(WOOD_DARK, a + perp * half, b + perp * half, strokeWidth = cell * 0.035f, cap = StrokeCap.Round)
    drawLine(WOOD_DARK, a - perp * half, b - perp * half, strokeWidth = cell * 0.035f, cap = StrokeCap.Round)
}

/** Le drapeau planté sur l'île de départ. */
private fun DrawScope.drawFlag(base: Offset, cell: Float) {
    // The mast rises 0.42 cell straight up from the base point.
    val top = base + Offset(0f, -cell * 0.42f)
    drawLine(WOOD_DARK, base, top, strokeWidth = cell * 0.04f, cap = StrokeCap.Round)
    // A triangular pennant hanging from the mast top and pointing right.
    val flag = Path().apply {
        moveTo(top.x, top.y)
        lineTo(top.x + cell * 0.26f, top.y + cell * 0.08f)
        lineTo(top.x, top.y + cell * 0.17f)
        close()
    }
    drawPath(flag, Brand.pink)
}

/** Le phare sur l'île d'arrivée : un fût effilé, deux bandes rouges et la lanterne. */
private fun DrawScope.drawLighthouse(base: Offset, cell: Float) {
    val body = cell * 0.46f       // hauteur du fût
    val baseW = cell * 0.17f      // largeur au pied
    val crownW = cell * 0.11f     // largeur au sommet
    // Le fût, blanc.
    val body_ = Path().apply {
        // A trapezoid wider at the foot than at the crown.
        moveTo(base.x - baseW / 2, base.y)
        lineTo(base.x + baseW / 2, base.y)
        lineTo(base.x + crownW / 2, base.y - body)
        lineTo(base.x - crownW / 2, base.y - body)
        close()
    }
    drawPath(body_, Color.White)
    val stripes = 2
    for (i in 0 until stripes) {
        // Stripe tops sit 0.2 and 0.55 of the body height above the foot, and each stripe is 0.17
        // of the height tall.
        val top = base.y - body * (0.2f + i * 0.35f)
        val bottom = top - body * 0.17f
        // Le fût s'effile : la largeur à cette hauteur.
        fun widthAt(y: Float) = baseW + (crownW - baseW) * ((base.y - y) / body)
        val band = Path().apply {
            moveTo(base.x - widthAt(top) / 2, top)
            lineTo(base.x + widthAt(top) / 2, top)
            lineTo(base.x + widthAt(bottom) / 2, bottom)
            lineTo(base.x - widthAt(bottom) / 2, bottom)
            close()
        }
        drawPath(band, Color(0xFFE0533D))
    }
    // La lanterne et son halo.
    drawRect(Brand.gold, Offset(base.x - crownW * 0.6f, base.y - body - cell * 0.09f), Size(crownW * 1.2f, cell * 0.09f))
    drawCircle(Brand.gold.copy(alpha = 0.35f), cell * 0.12f, Offset(base.x, base.y - body - cell * 0.045f))
    // Le pied du phare.
    drawLine(Pal.ink, Offset(base.x - baseW / 2, base.y), Offset(base.x + baseW / 2, base.y), strokeWidth = cell * 0.02f)
}
