/*
 * Runs the ball-pushing puzzle screen, from choosing the level down to drawing the board.
 * PousseScreen restores the level and keeps each round's state inside a key block, so every new
 * level or round starts fresh; it hands that state to PousseBoardContent. A hold-and-drag on
 * PousseBoard reports a direction through onLaunch. pousseScreenPlay then plays the steps from
 * Pousse.play one ball at a time through board, moving and prog, which PousseBoard draws. askHint
 * runs the solver on a background dispatcher and drops its answer if the board changed meanwhile;
 * busy and won block both entry points, and askHint also waits on thinking.
 */
package fr.solnenor.ecole

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.sign

// ===================== POUSSE-BOULES =====================
//  L'enfant lance une boule vers une autre : le choc propage le mouvement,
//  et une boule poussée hors du plateau en sort.

const val POUSSE_RULE = "Fais glisser une boule vers une autre boule, pas collée à elle. Le choc fait sortir une boule du plateau. Il doit en rester une seule."

/**
 * Each ball takes a colour from its id modulo the list size, so ids of ten or more reuse colours;
 * for example, id 10 gets the first colour again.
 */
private val BALL_COLORS = listOf(
    Brand.blue, Brand.pink, Brand.gold, Brand.cyan, Brand.violet,
    Color(0xFF16A369), Color(0xFFF08A24), Brand.sky, Color(0xFFEB5A46), Color(0xFF3B3F8F),
)

/**
 * Picks the level, remembers per-kid progress through the store, and rebuilds all round state
 * whenever the level id or the round counter changes.
 */
@Composable
fun PousseScreen(kid: Kid, back: () -> Unit) {
    val store = LocalStore.current
    // lu pour recomposer quand le magasin change
    store.version.intValue
    val context = LocalContext.current
    val levels = remember { Pousse.levels(context) }
    val start = remember { Pousse.startLevel(kid, levels) }
    val levelId = remember {
        // The saved level is used only if it lies in 1..levels.size; a saved 0, or a value past
        // the last level, falls back to the start level.
        mutableIntStateOf(store.pousseLevel(kid).takeIf { it in 1..levels.size } ?: start)
    }
    // Saves every level change, and also saves the first value when the screen opens.
    LaunchedEffect(levelId.intValue) { store.setPousseLevel(kid, levelId.intValue) }
    // Raising this counter re-enters the key block below, which throws away the board, history and
    // hint of the round.
    val round = remember { mutableIntStateOf(0) }
    // coerceIn keeps the index in range even for a bad id: id 0 maps to index 0, and an id past
    // the end maps to the last level.
    val level = levels[(levelId.intValue - 1).coerceIn(0, levels.lastIndex)]
    // The highest level reachable is the largest of the stored maximum, the start level and the
    // current level; for example, stored 3, start 1 and current 5 give 5.
    val maxOpen = maxOf(store.pousseMax(kid), maxOf(start, levelId.intValue))
    // un nouveau niveau ou une nouvelle manche repart d'un état neuf
    key(levelId.intValue, round.intValue) {
        val scope = rememberCoroutineScope()
        // Ball ids are the indexes in the level's list and never change while the balls move, so
        // colours follow each ball.
        val board = remember {
            mutableStateOf(level.balls.mapIndexed { i, (r, c) -> PBall(i, r, c) })
        }
        // Holds one board snapshot per launch, taken before the move (see pousseScreenPlay).
        val history = remember { mutableStateListOf<List<PBall>>() }
        val moving = remember { mutableStateOf<PMoving?>(null) }
        // Runs from 0 to 1 during each step and places the ball in flight between its start and
        // end cells.
        val prog = remember { Animatable(0f) }
        val busy = remember { mutableStateOf(false) }
        val won = remember { mutableStateOf(false) }
        val moves = remember { mutableIntStateOf(0) }
        val hint = remember { mutableStateOf<Pousse.Move?>(null) }
        val note = remember { mutableStateOf<String?>(null) }
        val held = remember { mutableStateOf<Pair<Int, Int>?>(null) }
        val solver = remember { Pousse.Solver() }
        val thinking = remember { mutableStateOf(false) }
        // The encoded position is recomputed from the ball coordinates on every recomposition, so
        // it always matches the board shown.
        val state = Pousse.of(board.value.map { it.r to it.c })
        // Stuck means no animation is running, the round is not won, more than one ball is left
        // and no move exists; a single ball counts as a win, never as stuck.
        val stuck = !won.value && !busy.value && board.value.size > 1 && Pousse.moves(state).isEmpty()

        Screen("Pousse-boules · niveau ${levelId.intValue}", kid, back) { pad ->
            BoxWithConstraints(
                Modifier
                    .padding(pad)
                    .fillMaxSize()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                // All state created in the key block is passed down, so the board content reads
                // and writes the same objects as the play and hint functions.
                with(PousseBoardContent(prog, state, scope, store, kid, levels, level, board, moving, hint, held,
                    busy, won, history, note, moves, levelId, stuck, solver, round, thinking, maxOpen)) { Content() }
            }
        }
    }
}

/** Lance la boule (r, c) dans le sens d ; la partie suit les états donnés. */
internal fun pousseScreenPlay(
    state: Long, history: SnapshotStateList<List<PBall>>, scope: CoroutineScope, busy: MutableState<Boolean>,
    won: MutableState<Boolean>, note: MutableState<String?>, hint: MutableState<Pousse.Move?>,
    board: MutableState<List<PBall>>, prog: Animatable<Float, AnimationVector1D>, store: Store, kid: Kid,
    levels: List<Pousse.Level>, level: Pousse.Level, moving: MutableState<PMoving?>, moves: MutableIntState,
    levelId: MutableIntState, r: Int, c: Int, d: Pousse.Dir,
) {
    // Launches are ignored while a move is animating or after the round is won.
    if (busy.value || won.value) return
    // A null result means the launch is not allowed; the board stays as it is, and the note
    // explains the rule to the child.
    val res = Pousse.play(state, r, c, d)
    if (res == null) {
        note.value = "Pour lancer une boule, il faut une autre boule plus loin dans ce sens, avec au moins une case vide entre les deux."
        return
    }
    note.value = null
    hint.value = null
    busy.value = true
    // The board is saved before the move so that undo can restore it.
    history.add(board.value)
    scope.launch {
        var cur = board.value
        for (step in res.steps) {
            // first throws if no ball sits at the step's start, so each step must start from a
            // ball's position after the previous steps.
            val ball = cur.first { it.r == step.fr && it.c == step.fc }
            val rest = cur.filter { it.id != ball.id }
            // The ball is taken off the board while it moves and is drawn only through moving, so
            // it never appears twice.
            board.value = rest
            // Progress is reset before each step, so every step animates from its own start cell.
            prog.snapTo(0f)
            moving.value = PMoving(ball, step, d)
            val dist = abs(step.tr - step.fr) + abs(step.tc - step.fc)
            // Duration grows with the distance; for example, a 3-cell slide lasts 3 × 55 + 70 =
            // 235 ms.
            prog.animateTo(1f, tween(durationMillis = dist * 55 + 70, easing = LinearEasing))
            // A ball pushed out is dropped; otherwise it lands on its target cell.
            cur = if (!step.out) rest + ball.copy(r = step.tr, c = step.tc) else rest
            board.value = cur
            moving.value = null
        }
        // The move counter goes up once per launch, however many balls were pushed.
        moves.intValue++
        busy.value = false
        // One ball left wins: the next level is saved (capped at levels.size), and levels with n
        // of 6 or more earn 2 instead of 1.
        if (cur.size == 1) {
            won.value = true
            store.setPousseLevel(kid, minOf(levelId.intValue + 1, levels.size))
            store.report(kid, "pousse", true)
            store.earn(kid, if (level.n >= 6) 2 else 1)
            Fx.party(true)
        }
    }
}

/** Demande au solveur un coup qui mène encore à une seule boule. */
internal fun askHint(
    history: SnapshotStateList<List<PBall>>, level: Pousse.Level, state: Long, scope: CoroutineScope,
    busy: MutableState<Boolean>, won: MutableState<Boolean>, thinking: MutableState<Boolean>,
    note: MutableState<String?>, hint: MutableState<Pousse.Move?>, solver: Pousse.Solver,
    board: MutableState<List<PBall>>,
) {
    // No hint is started during an animation, after a win, or while a search is already running.
    if (busy.value || won.value || thinking.value) return
    note.value = null
    // Before the first move, the level's stored first move is shown and the solver is not used.
    if (history.isEmpty()) {
        hint.value = level.first
        return
    }
    thinking.value = true
    scope.launch {
        val h = try {
            // The search runs on the Default dispatcher; the finally block clears thinking even if
            // the search throws or the coroutine is cancelled.
            withContext(Dispatchers.Default) { solver.hint(state) }
        } finally {
            thinking.value = false
        }
        // le plateau a changé pendant la recherche : l'indice ne vaut plus
        if (state != Pousse.of(board.value.map { it.r to it.c })) return@launch
        // A null answer means no move from this board can still end with a single ball.
        hint.value = h
        if (h == null) {
            note.value = "Ce plateau ne peut plus finir avec une seule boule. Annule un coup ou recommence."
        }
    }
}

/* Le plateau 7 × 8 : on tient une boule du doigt, puis on la lance en glissant. */
@Composable
internal fun PousseBoard(
    balls: List<PBall>,
    moving: PMoving?,
    progress: Float,
    hint: Pousse.Move?,
    held: Pair<Int, Int>?,
    enabled: Boolean,
    modifier: Modifier,
    onHold: (Pair<Int, Int>?) -> Unit,
    onLaunch: (Int, Int, Pousse.Dir) -> Unit,
) {
    val density = LocalDensity.current
    // A drag must pass 22 dp on either axis before it counts as a launch.
    val slop = with(density) { 22.dp.toPx() }
    /* `pointerInput(Unit)` ne relance pas le suivi pour chaque boule. On relit donc
       toujours les valeurs fraîches, sans recommencer un doigt déjà accepté. */
    val currentBalls by rememberUpdatedState(balls)
    val currentEnabled by rememberUpdatedState(enabled)
    val currentOnHold by rememberUpdatedState(onHold)
    val currentOnLaunch by rememberUpdatedState(onLaunch)
    // The pulse animation exists only while a hint is shown; without a hint the value stays 0.
    val hintPulse = if (hint != null) {
        val transition = rememberInfiniteTransition(label = "hint")
        transition.animateFloat(0f, 1f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "pulse").value
    } else {
        0f
    }
    val boardGesture = modifier
        .clipToBounds()
        .testTag("pousse-board")
        .pointerInput(Unit) {
        awaitEachGesture {
            val down = awaitFirstDown()
            // When input is disabled, the touch is taken but ignored, so nothing is held or
            // launched.
            if (!currentEnabled) return@awaitEachGesture
            // Rows use the same cell size as columns; for example, a 700 px width gives 100 px
            // cells, and a touch at (250, 430) lands on row 4, column 2.
            val cell = size.width / 7f
            val r = (down.position.y / cell).toInt()
            val c = (down.position.x / cell).toInt()
            // A gesture starts only on a cell that holds a ball.
            if (currentBalls.none { it.r == r && it.c == c }) return@awaitEachGesture
            currentOnHold(r to c)
            var dir: Pousse.Dir? = null
            while (true) {
                // The loop follows only the first finger; if that pointer is no longer in the
                // event, the gesture ends without a launch.
                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                val delta = change.position - down.position
                if (abs(delta.x) > slop || abs(delta.y) > slop) {
                    // le sens dominant du glissé donne la direction du lancer
                    val dr = if (abs(delta.y) > abs(delta.x)) sign(delta.y).toInt() else 0
                    // On a tie the horizontal axis wins; a drag of (30, -30) gives dr 0 and dc 1.
                    val dc = if (dr == 0) sign(delta.x).toInt() else 0
                    dir = Pousse.Dir.entries.firstOrNull { it.dr == dr && it.dc == dc }
                    change.consume()
                    break
                }
                // Lifting the finger before the slop distance cancels the launch.
                if (!change.pressed) break
            }
            // The hold is cleared on every exit from the loop, before any launch is sent.
            currentOnHold(null)
            dir?.let { currentOnLaunch(r, c, it) }
        }
    }
    Canvas(modifier = boardGesture) {
        // The grid is 7 columns by 8 rows of square cells, checkered by the parity of row plus
        // column.
        val cell = size.width / 7f
        drawRoundRect(Color.White, cornerRadius = CornerRadius(0.3f * cell))
        for (r in 0 until 8) for (c in 0 until 7) {
            drawRoundRect(
                if ((r + c) % 2 == 0) Color(0xFFF1EEFB) else Color(0xFFE6E1F7),
                topLeft = Offset(c * cell + cell * 0.06f, r * cell + cell * 0.06f),
                size = Size(cell * 0.88f, cell * 0.88f),
                cornerRadius = CornerRadius(cell * 0.18f),
            )
        }
        if (hint != null) {
            // l'indice : un anneau qui respire sur la boule et une flèche dans le sens du coup
            val cx = (hint.c + 0.5f) * cell
            val cy = (hint.r + 0.5f) * cell
            drawCircle(Pal.star.copy(alpha = 0.35f + 0.35f * hintPulse), cell * (0.5f + 0.06f * hintPulse), Offset(cx, cy))
            // The arrow shaft runs from half a cell to 1.3 cells away from the ball's centre, in
            // the direction of the hinted move.
            val tip = Offset(cx + hint.dir.dc * cell * 1.3f, cy + hint.dir.dr * cell * 1.3f)
            val tail = Offset(cx + hint.dir.dc * cell * 0.5f, cy + hint.dir.dr * cell * 0.5f)
            drawLine(Pal.star, tail, tip, cell * 0.12f, StrokeCap.Round)
            // Each barb of the head points back along the reverse direction, plus or minus a
            // perpendicular offset, which forms a V at the tip.
            val back = Offset(-hint.dir.dc * cell * 0.25f, -hint.dir.dr * cell * 0.25f)
            val perp = Offset(-hint.dir.dr * cell * 0.2f, hint.dir.dc * cell * 0.2f)
            drawLine(Pal.star, tip, tip + back + perp, cell * 0.12f, StrokeCap.Round)
            drawLine(Pal.star, tip, tip + back - perp, cell * 0.12f, StrokeCap.Round)
        }
        for (b in balls) {
            val center = Offset((b.c + 0.5f) * cell, (b.r + 0.5f) * cell)
            drawBall(
                center,
                cell,
                BALL_COLORS[b.id % BALL_COLORS.size],
                look = Offset(0f, 0.4f),
                big = held == b.r to b.c,
            )
        }
        if (moving != null) {
            val s = moving.step
            // Linear interpolation of the cell position; for example, from column 1 to column 4 at
            // progress 0.5 the centre lies at (2.5 + 0.5) × cell.
            val cx = ((s.fc + (s.tc - s.fc) * progress) + 0.5f) * cell
            val cy = ((s.fr + (s.tr - s.fr) * progress) + 0.5f) * cell
            drawBall(
                Offset(cx, cy), cell, BALL_COLORS[moving.ball.id % BALL_COLORS.size],
                look = Offset(moving.dir.dc.toFloat(), moving.dir.dr.toFloat()), big = false,
            )
        }
    }
}

/**
 * Draws a ball with a ground shadow, a shine spot and two eyes; look moves the pupils by up to a
 * tenth of the radius.
 */
private fun DrawScope.drawBall(center: Offset, cell: Float, color: Color, look: Offset, big: Boolean) {
    val radius = cell * if (big) 0.45f else 0.4f
    drawCircle(Color.Black.copy(alpha = 0.12f), radius, center + Offset(0f, cell * 0.05f)) // l'ombre au sol
    drawCircle(color, radius, center)
    drawCircle(Color.White.copy(alpha = 0.28f), radius * 0.32f, center + Offset(-radius * 0.38f, -radius * 0.42f))
    for (side in listOf(-1f, 1f)) {
        val eye = center + Offset(side * radius * 0.36f, -radius * 0.12f)
        drawCircle(Color.White, radius * 0.26f, eye)
        drawCircle(Pal.ink, radius * 0.13f, eye + Offset(look.x * radius * 0.1f, look.y * radius * 0.1f))
    }
    // The ring outlines the held ball at its full, enlarged radius.
    if (big) drawCircle(Color.White, radius, center, style = Stroke(width = cell * 0.05f)) // la boule tenue
}
