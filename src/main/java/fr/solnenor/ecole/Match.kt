/*
 * Builds and plays the weekly match from activities of lessons the kid has already passed. Match
 * picks the lesson pool and deals up to QUESTIONS questions round-robin across those lessons.
 * MatchScreen shows a waiting screen outside the match window; otherwise it draws the questions
 * once per run and hands them to MatchPlay, which holds progress, score and board state. When the
 * last question is passed, MatchPlay freezes the result, uncovers the whole board and records the
 * match in the store, which says whether it counts for stars. MatchEnd, Pitch and Painting draw
 * the end card, the field and the hidden picture from that state.
 */
package fr.solnenor.ecole

import android.content.Context
import kotlin.random.Random
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ========================= Le Match ============================

/** Le Match : des questions tirées des activités des leçons déjà réussies, mélangées. */
object Match {
    const val QUESTIONS = 10   // nombre de questions
    const val TILES = 12

    /**
     * When set, MatchScreen uses this list as is instead of calling questions, so the pool and the
     * random draw are skipped.
     */
    var testQuestions: List<Pair<Lesson, Act>>? = null

    /** Le pool de leçons :
     *  - ≥3 leçons réussies ces 7 derniers jours : celles-là
     *  - sinon ≥3 leçons réussies : celles de la semaine puis les plus récentes, au plus TILES
     *  - sinon : les réussies + les 6 premières leçons du niveau */
    fun pool(store: Store, kid: Kid, ctx: Context): List<Lesson> {
        val content = Content.get(ctx)
        val exploree = content.lessonsFor(store.level(kid)) + content.languagesFor(store.level(kid))
        // now() is divided by 1000 and then 7 × 86400 seconds are subtracted, so lessonAt is
        // compared in seconds against a rolling 7-day window, not a calendar week.
        val lundi = (store.now() / 1000) - 7 * 86400   // les 7 derniers jours
        val vuSemaine = exploree.filter { store.stars(kid, it.id) > 0 && store.lessonAt(kid, it.id) >= lundi }
        val vu = exploree.filter { store.stars(kid, it.id) > 0 }
        return when {
            vuSemaine.size >= 3 -> vuSemaine
            // The week's lessons come first and distinct drops their repeats from the
            // recency-sorted list. With 2 this week and 9 passed overall, the result is those 2
            // followed by the 7 other most recent ones.
            vu.size >= 3 -> (vuSemaine + vu.sortedByDescending { store.lessonAt(kid, it.id) })
                .distinct().take(TILES)
            else -> (vu + content.lessonsFor(store.level(kid)).take(6)).distinct()
        }
    }

    fun questions(store: Store, kid: Kid, ctx: Context, rnd: Random = Random): List<Pair<Lesson, Act>> {
        val p = pool(store, kid, ctx)
        // Chaque leçon fournit au plus s activités choice/input sans son (ni say ni visuel "listen") :
        // s = max(3, ceil(QUESTIONS / taille du pool)).
        val s = maxOf(3, (p.size + 9) / p.size.coerceAtLeast(1))
        // Lessons are shuffled so the round-robin order, and which lessons get cut once QUESTIONS
        // is reached, changes from one run to the next.
        val tours = p.shuffled(rnd).map { les ->
            val ok = Gen.expand(les.activities, rnd, kid.young)
                .filter { (it.type == "choice" || it.type == "input") && it.say == null &&
                    it.visual?.startsWith("listen") != true }
            // ok.shuffled(rnd).take(s) keeps s of the lesson's activities in random order. Lessons
            // left with no choice or input activity are then dropped by the filter below.
            les to ok.shuffled(rnd).take(s)
        }.filter { it.second.isNotEmpty() }
        val bandes = mutableListOf<Pair<Lesson, Act>>()
        var r = 0
        while (bandes.size < QUESTIONS && tours.isNotEmpty()) {
            // Tourniquet : la r-ième activité de chaque leçon, jusqu'à QUESTIONS ou épuisement.
            if (tours.none { it.second.size > r }) break
            for ((les, ok) in tours) if (bandes.size < QUESTIONS && ok.size > r) bandes += les to ok[r]
            r++
        }
        return bandes
    }
}

// ════════════════════════════════════════════════════════════════════════════
// Le grand match de la semaine, ouvert du vendredi au dimanche.
//
// Baby : le tableau magique – chaque bonne réponse découvre une des 12 cases
// d'une image cachée ; à la fin du match, tout le tableau se dévoile.
//
// Grand : un match contre les Robots.
//
// Les étoiles ne comptent que pour le premier match de la semaine ; les
// suivants sont des matchs amicaux.
// ════════════════════════════════════════════════════════════════════════════

// ─────────────────────────────── ÉCRAN ─────────────────────────────────────

@Composable
fun MatchScreen(kid: Kid, go: (Dest) -> Unit, back: () -> Unit) {
    val store = LocalStore.current
    val ctx = LocalContext.current
    // Reading version subscribes this composable to store changes, so it recomposes when the store
    // bumps it, for example when the match window opens or closes.
    store.version.intValue
    if (!store.matchOpen()) { MatchWaiting(kid, back); return }

    var run by remember { mutableIntStateOf(0) }              // incrémenté pour rejouer
    // Bumping run discards everything remembered inside, so Rejouer draws a new set of questions
    // and MatchPlay starts over with fresh state.
    key(run) {
        val qs = remember { Match.testQuestions ?: Match.questions(store, kid, ctx) }
        if (qs.isEmpty()) Screen("Le grand match", kid, back, content = MatchNoLessonDoneContent)
        else MatchPlay(kid, qs, go, back) { run++ }
    }
}

// ─────────────────────────────── LE JEU ────────────────────────────────────

@Composable
private fun MatchPlay(kid: Kid, qs: List<Pair<Lesson, Act>>, go: (Dest) -> Unit, back: () -> Unit, again: () -> Unit) {
    val store = LocalStore.current
    val ctx = LocalContext.current

    // pos is the index of the current question. answer and checked hold the pending answer and
    // whether it was judged right (null before checking). right and streak count correct answers.
    // foot holds the match score.
    val pos = remember { mutableIntStateOf(0) }
    val answer = remember { mutableStateOf(Answer()) }
    val checked = remember { mutableStateOf<Boolean?>(null) }
    val right = remember { mutableIntStateOf(0) }
    val streak = remember { mutableIntStateOf(0) }
    val foot = remember { FootState() }

    // La lecture à voix haute s'arrête quand on quitte l'écran.
    val (read, stopReading) = rememberReader()
    // Reading aloud is stopped on dispose, so speech does not continue after leaving the screen or
    // restarting through key(run).
    DisposableEffect(Unit) { onDispose { stopReading() } }

    // Baby : les 12 cases du tableau, découvertes dans un ordre tiré au hasard.
    val revealed = remember { mutableStateListOf<Int>() }
    // A fixed random permutation of the 12 tiles. The next tile to uncover is always
    // order[revealed.size], so no tile can be revealed twice.
    val order = remember { (0 until 12).shuffled() }
    // Baby : une couverture d'histoire tirée au hasard parmi celles en cache.
    val picture = remember { Stories.all(ctx).filter { it.cover && StoryCache.has(ctx, StoryCache.imageName(it.id, "c")) }.randomOrNull()?.let { Stories.image(ctx, it.id, "c") } }
    val paintLine = remember { mutableStateOf("Chaque bonne réponse découvre une case du tableau caché.") }

    val done = pos.intValue >= qs.size
    // The result is kept once the match ends, so filling the board afterwards does not change it.
    val result = remember { mutableStateOf<Boolean?>(null) }
    // Until the result is frozen, young kids win only with all 12 tiles uncovered; older kids need
    // more goals than the robots, so a draw is not a win.
    val won = result.value ?: if (kid.young) revealed.size >= 12 else foot.us > foot.them
    // Vrai si ce match compte pour les étoiles de la semaine, null tant qu'il n'est pas fini.
    val first = remember { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(done) {
        // The first.value check makes this run once per match even if the effect restarts. result
        // is stored before the board is filled, so filling it cannot turn a loss into a win.
        // finishMatch then returns whether this match counts for the week's stars.
        if (done && first.value == null) {
            result.value = won
            if (kid.young) while (revealed.size < 12) revealed.add(order[revealed.size])
            first.value = store.finishMatch(kid, won)
            if (won) Fx.party(true)
        }
    }

    // Quitter en plein match : confirmation demandée.
    val leave = rememberLeaveGuard(
        pos.intValue > 0 && !done,
        "Quitter le match ?",
        "Le match n'est pas fini. Si tu pars, il faudra le recommencer.",
        back,
    )

    // Le terrain (ou le tableau) et les questions : MatchPlay de MatchPlayBoxContent, qui donne la
    // main à PlayContent (question, validation, fin du match).
    Screen(if (kid.young) "Le tableau magique" else "Le grand match", kid, leave) { pad ->
        Box(Modifier.padding(pad).fillMaxSize().padding(horizontal = 20.dp)) {
            // Every state holder created above is passed down as the same object, so the code that
            // shows questions and the end card reads and updates this match's progress, score and
            // board.
            MatchPlay(kid, revealed, picture, foot, paintLine, done, won, again, go, back, qs, read, store, order,
                right, first, pos, answer, checked, streak)
        }
    }
}

@Composable
internal fun MatchEnd(kid: Kid, won: Boolean, us: Int, them: Int, correct: Int, first: Boolean?, onAgain: () -> Unit, onBack: () -> Unit, onLeave: () -> Unit, total: Int) {
    Column(Modifier.fillMaxWidth().testTag("match-end"), horizontalAlignment = Alignment.CenterHorizontally) {
        Floating(if (won) "🏆" else "💪", 70)
        // Young kids get board wording whether they won or not. The draw title applies only to
        // older kids who did not win with equal scores.
        val titre = when {
            kid.young && won -> "Tableau terminé !"
            kid.young        -> "Presque tout le tableau !"
            won               -> "Victoire $us – $them !"
            us == them        -> "Match nul $us – $them"
            else              -> "Défaite $us – $them"
        }
        Text(titre, color = Pal.ink, fontSize = 32.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        Text("$correct bonnes réponses sur $total", color = Pal.soft, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        // null means the store has not yet answered (before finishMatch returns), and then no star
        // line is shown.
        when (first) {
            true  -> Text(
                if (won) "+3 ★ et une pochette d'autocollants offerte 🎁" else "+3 ★ pour ton match de la semaine",
                color = Pal.good, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center,
            )
            false -> Text(
                "Match amical : les étoiles ne comptent que pour le premier match de la semaine.",
                color = Pal.soft, fontSize = 16.sp, textAlign = TextAlign.Center,
            )
            else  -> {}
        }
        if (!won) Text(
            "Les questions ratées viennent de tes leçons : révise-les et reviens gagner !",
            color = Pal.soft, fontSize = 16.sp, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))
        BigButton("Rejouer", Modifier.fillMaxWidth()) { onAgain() }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onBack, Modifier.fillMaxWidth().heightIn(52.dp), shape = RoundedCornerShape(18.dp)) {
            Text("Voir mes cartes ! 🎁", color = Pal.zk, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
        }
        TextButton(onLeave) { Text("Retour à l'accueil", color = Pal.soft, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
    }
}

@Composable
private fun MatchWaiting(kid: Kid, back: () -> Unit) {
    val store = LocalStore.current
    // daysToMatch is assumed to be at least 1 here. Only 1 switches to "demain" and any other
    // value is shown as a number of days.
    val d = store.daysToMatch()
    Screen(if (kid.young) "Le tableau magique" else "Le grand match", kid, back) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().padding(30.dp).testTag("match-wait"), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Floating(if (kid.young) "🖼️" else "🏟️", 80)
            Text(if (d == 1) "Rendez-vous demain !" else "Rendez-vous dans $d jours !",
                color = Pal.ink, fontSize = 32.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            Spacer(Modifier.height(10.dp))
            Text(
                if (kid.young) "Le tableau magique s'ouvre du vendredi au dimanche. Chaque bonne réponse y découvre une case."
                else "Le grand match se joue du vendredi au dimanche, contre les Robots.",
                color = Pal.soft, fontSize = 20.sp, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Text("Les questions viendront des leçons que tu fais cette semaine : plus tu en fais, mieux tu seras préparé${if (kid.young) "e" else ""} !",
                color = Pal.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        }
    }
}

// ─────────────────────────────── LE TERRAIN ────────────────────────────────

@Composable
internal fun Pitch(us: Int, modifier: Modifier) {
    // The ball moves across the width as the kids' score grows. Score 0 puts it at 1/6 of the
    // width and 4 at 5/6; the spring makes each goal bounce into place.
    val pos by animateFloatAsState((us + 1) / 6f, spring(dampingRatio = 0.6f, stiffness = 120f), label = "ballon")
    BoxWithConstraints(modifier.clip(RoundedCornerShape(22.dp)).testTag("match-pitch")) {
        val w = maxWidth; val h = maxHeight
        Canvas(Modifier.fillMaxSize()) {
            // Eight vertical bands alternate between two greens to draw mown stripes.
            val cols = 8; val cw = size.width / cols
            for (c in 0 until cols) drawRect(
                if (c % 2 == 0) Color(0xFF3FA34D) else Color(0xFF379445),
                Offset(c * cw, 0f), Size(cw, size.height),
            )
            val ligne = Color.White.copy(alpha = 0.85f)
            val s = Stroke(width = 4f)
            // The touchline is inset by 10 px and each penalty box below is 12% of the width and
            // half the height, centered vertically.
            drawRect(ligne, Offset(10f, 10f), Size(size.width - 20f, size.height - 20f), style = s)
            drawLine(ligne, Offset(size.width / 2, 10f), Offset(size.width / 2, size.height - 10f), strokeWidth = 4f)
            drawCircle(ligne, size.height * 0.16f, Offset(size.width / 2, size.height / 2), style = s)
            val bx = size.width * 0.12f; val bh = size.height * 0.50f
            drawRect(ligne, Offset(10f, (size.height - bh) / 2), Size(bx, bh), style = s)
            drawRect(ligne, Offset(size.width - 10f - bx, (size.height - bh) / 2), Size(bx, bh), style = s)
            // cages
            drawRect(Color.White, Offset(0f, size.height * 0.4f), Size(10f, size.height * 0.2f))
            drawRect(Color.White, Offset(size.width - 10f, size.height * 0.4f), Size(10f, size.height * 0.2f))
            // les équipes : un rond par joueur
            for ((fx, fy) in listOf(0.20f to 0.30f, 0.35f to 0.70f, 0.50f to 0.45f, 0.62f to 0.25f))
                drawCircle(Color(0xFF2D6CDF), size.height * 0.05f, Offset(size.width * fx, size.height * fy))
            for ((fx, fy) in listOf(0.42f to 0.20f, 0.58f to 0.68f, 0.75f to 0.40f, 0.90f to 0.50f))
                drawCircle(Color(0xFFE0453A), size.height * 0.05f, Offset(size.width * fx, size.height * fy))
        }
        // Shifted by about half the emoji's size so the ball's center, not its corner, follows
        // pos.
        Text("⚽", modifier = Modifier.offset(w * pos - 20.dp, h / 2 - 22.dp), fontSize = 34.sp)
    }
}

// ──────────────────────────── LE TABLEAU MAGIQUE ───────────────────────────

@Composable
internal fun Painting(bmp: androidx.compose.ui.graphics.ImageBitmap?, revealed: List<Int>, modifier: Modifier) {
    // Each of the 12 tiles cycles through these 6 colors using i % 6, so tiles 0 and 6 share a
    // color.
    val fill = listOf(Color(0xFFFFC8DD), Color(0xFFBDE0FE), Color(0xFFCDB4DB), Color(0xFFFFE5A5), Color(0xFFB9F3D0), Color(0xFFFFD6A5))
    Box(modifier.clip(RoundedCornerShape(22.dp)).background(Color.White).testTag("match-painting")) {
        if (bmp != null) Image(bmp, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Box(Modifier.fillMaxSize().background(Color(0xFFFFF4D6)), contentAlignment = Alignment.Center) { Text("🌈🦄🌸", fontSize = 60.sp) }
        // les cases cachent le tableau et s'effacent une fois découvertes
        Column(Modifier.fillMaxSize()) {
            for (r in 0 until 3) Row(Modifier.weight(1f).fillMaxWidth()) {
                for (c in 0 until 4) {
                    // Row-major index from 0 to 11, the same numbering used by order and revealed
                    // in MatchPlay.
                    val i = r * 4 + c
                    val shown = i in revealed
                    // Over 600 ms a revealed tile fades from alpha 1 to 0 while shrinking from
                    // full size to 0.6, exposing the picture underneath.
                    val a by animateFloatAsState(if (shown) 0f else 1f, tween(600), label = "case")
                    Box(Modifier.weight(1f).fillMaxHeight().padding(1.dp)
                        .graphicsLayer { alpha = a; scaleX = 0.6f + 0.4f * a; scaleY = 0.6f + 0.4f * a }
                        .clip(RoundedCornerShape(10.dp)).background(fill[i % fill.size]),
                        contentAlignment = Alignment.Center) {
                        Text("?", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black)
                    }
                }
            }
        }
    }
}
