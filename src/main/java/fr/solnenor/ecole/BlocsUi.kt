/*
 * Lists the block courses and runs one course at a time. BlocsScreen marks each course as done,
 * open or locked and opens the open ones in BlocsPlayScreen. BlocsPlayScreen builds one BlocsGame
 * per course number n and steps it on a fixed frame loop while the screen is resumed. The world's
 * events (gate asks, openings, checkpoints, falls, finish) become state that shows a note, a
 * question card or the arrival card, and each answer goes back through game.answer. Joystick and
 * JumpButton write the game's input fields directly, and in duo mode a polling effect and a
 * disposable handle the partner.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Les parcours en blocs : la liste des courses, ouvertes une à une. */
@Composable
fun BlocsScreen(kid: Kid, go: (Dest) -> Unit, back: () -> Unit) {
    val store = LocalStore.current
    // Reading version subscribes this screen to store changes, so the done count and the open
    // flags recompose after a course is finished; the value itself is not used.
    store.version.intValue
    val done = Blocs.done(store, kid)
    Screen("Parcours", kid, back) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().padding(horizontal = 20.dp)) {
            // Only counts above 1 take the plural: 0 and 1 give "réussi", 2 gives "réussis".
            Text("$done parcours réussi${if (done > 1) "s" else ""} sur ${Blocs.COURSES}. Réponds aux questions des portes pour passer !",
                fontSize = 18.sp, color = Pal.ink, modifier = Modifier.padding(bottom = 12.dp))
            RoomInviteCard(kid, go)
            LazyVerticalGrid(GridCells.Adaptive(220.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // items hands a 0-based index while courses are numbered from 1, so course n uses
                // NAMES[n - 1].
                items(Blocs.COURSES) { i ->
                    val n = i + 1
                    val open = Blocs.isOpen(store, kid, n)
                    // A locked course gets a null onClick, so its card cannot be tapped; an open
                    // one pushes BlocsPlay without a duo room.
                    SoftCard(Modifier.fillMaxWidth(), onClick = if (open) ({ go(Dest.BlocsPlay(kid, n)) }) else null) {
                        Column(Modifier.padding(14.dp)) {
                            // The done test comes first, so a finished course shows the check mark
                            // even though it is also open; courses 1 to done count as finished by
                            // number alone.
                            Text(when { n <= done -> "✅ $n"; open -> "🧱 $n"; else -> "🔒 $n" }, fontSize = 16.sp, color = Pal.soft)
                            Text(Blocs.NAMES[i], fontSize = 18.sp, fontWeight = FontWeight.Bold,
                                color = if (open) Pal.ink else Pal.soft)
                        }
                    }
                }
            }
        }
    }
}

/** Une course : la vue (stand-in du GL), le joystick, le saut, les questions des portes et l'arrivée. */
@Composable
fun BlocsPlayScreen(kid: Kid, n: Int, duo: String?, back: () -> Unit, replaceTop: (Dest) -> Unit) {
    val store = LocalStore.current
    val ctx = LocalContext.current
    // Questions are built once per course number; the other per-course states are keyed on n in
    // the same way, so they start fresh for another course.
    val qs = remember(n) { Blocs.questions(store, kid, ctx) }
    // nextQ counts the gates asked so far and picks the next question in turn; picked is the
    // chosen choice index, with -1 meaning not answered yet.
    var asked by remember(n) { mutableIntStateOf(-1) }           // question en cours (index dans qs), -1 = aucune
    var nextQ by remember(n) { mutableIntStateOf(0) }
    var picked by remember(n) { mutableIntStateOf(-1) }
    var note by remember(n) { mutableStateOf("Va jusqu'au drapeau ! Chaque porte pose une question.") }
    // finished stays a MutableState object because the duo helpers receive it, while stars
    // delegates to it, so the Finished event and those helpers share one value.
    val finished = remember(n) { mutableStateOf<Int?>(null) }
    var stars by finished      // non null = arrivé
    var frame by remember(n) { mutableIntStateOf(0) }
    val (read, stopReading) = rememberReader()
    // The game is built once per course. Its event callback must call answer on the game, which
    // does not exist yet, so self is filled by also right after construction; until then
    // self?.answer does nothing. Gates cycle through the questions: with 3 questions, asks give
    // indices 0, 1, 2, 0, and picked is reset so each card starts unanswered.
    val game = remember(n) {
        val world = BlocsWorld(CourseMaker.make(n))
        var self: BlocsGame? = null
        BlocsGame(world) { e ->
            when (e) {
                is BlocsWorld.Event.Ask -> {
                    // Sans question possible, la porte s'ouvre toute seule.
                    if (qs.isEmpty()) self?.answer(true)
                    else { asked = nextQ % qs.size; nextQ++; picked = -1 }
                }
                is BlocsWorld.Event.Opened -> note = "La porte s'ouvre ! ${world.gatesOpen()} / ${world.course.gates.size}"
                is BlocsWorld.Event.Checkpoint -> note = "Point de contrôle !"
                is BlocsWorld.Event.Fell -> note = "Oups, tu es tombé${if (kid.young) "e" else ""} ! Retour au dernier point de contrôle."
                // A non-null star count hides the controls and the question card and shows the
                // arrival card; Blocs.finish may return 0, which the card explains.
                BlocsWorld.Event.Finished -> { stars = Blocs.finish(store, kid, n); Sfx.win(); Fx.party(true) }
            }
        }.also { self = it }
    }
    // The buddy follows only from stage 2 upward, and it flies unless the kid is young.
    val buddy = remember(n) { if (Buddy.stage(store, kid) >= 2) BuddyFollower(flies = !kid.young) else null }
    // Keyed on game, so a new course gets a renderer bound to its own game.
    val renderer = remember(game) { BlocsRenderer(game, buddy, kidColor(kid)) }
    // Le temps du jeu : un pas par image, tant que l'écran est au premier plan.
    var running by remember { mutableStateOf(true) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Pause and resume flip running, which restarts the frame loop below. The current game is
    // published in Blocs.lastGame, and cleanup is handed to GlDisposable along with the observer,
    // the reader stop and the game.
    DisposableEffect(game) {
        val observer = LifecycleEventObserver { _, ev ->
            if (ev == Lifecycle.Event.ON_PAUSE) running = false
            if (ev == Lifecycle.Event.ON_RESUME) running = true
        }
        lifecycle.addObserver(observer)
        Blocs.lastGame = game
        GlDisposable(lifecycle, observer, null, stopReading, game)
    }
    // À deux : la boucle du salon pendant la course, le « leave » à la sortie.
    val peerKid = Room.partner(kid)
    val peerStatus = remember { mutableStateOf("wait") }
    val bubble = remember { mutableStateOf<String?>(null) }
    val peerFin = remember(n) { mutableStateOf(false) }
    val emote = remember { mutableIntStateOf(0) }
    val emoteSeq = remember { mutableIntStateOf(0) }
    // With no outfit equipped, the kid's base outfit id is used.
    val outfitId = remember(n) { Shop.equipped(store, ctx, kid, Slot.OUTFIT)?.id ?: Shop.baseOutfit(kid) }
    val scope = rememberCoroutineScope()
    if (duo != null) {
        // Created per course and shared by the polling loop and DuoDisposable, so both read and
        // set the same flag.
        val leftSent = remember(n) { java.util.concurrent.atomic.AtomicBoolean(false) }
        // Restarts when the room or the course changes. It marks the room as playing, then hands
        // pollDuoPeer fresh holder objects (the IntRef starting at -1) and the current time as its
        // start.
        LaunchedEffect(duo, n) {
            RoomHub.playing = duo
            pollDuoPeer(leftSent, RoomPeer(peerKid), kotlin.jvm.internal.Ref.LongRef(), kotlin.jvm.internal.Ref.BooleanRef(),
                kotlin.jvm.internal.Ref.IntRef().apply { element = -1 }, peerKid, kotlin.jvm.internal.Ref.ObjectRef(),
                System.currentTimeMillis(), ctx, kid, duo, finished, game, outfitId, n, Buddy.stage(store, kid),
                emote, emoteSeq, peerStatus, peerFin, bubble)
        }
        DisposableEffect(duo, n) { DuoDisposable(duo, leftSent, ctx, kid, finished) }
    }
    // Keyed on running: on pause the effect restarts, the while condition is false and the loop
    // ends; on resume a new loop starts. Each pass advances the game by a fixed 0.016 s whatever
    // time really passed, and bumping frame makes the canvas redraw.
    LaunchedEffect(game, running) {
        while (running) {
            delay(FRAME_MS)
            game.advance(FRAME_MS / 1000f)
            buddy?.update(game.world, FRAME_MS / 1000f)
            frame++
        }
    }
    // coerceIn keeps the name lookup inside NAMES even for an out-of-range n, e.g. n = 0 reads
    // NAMES[0].
    Screen("${n}. ${Blocs.NAMES[(n - 1).coerceIn(0, Blocs.NAMES.lastIndex)]}", kid, back) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            Canvas(Modifier.fillMaxSize().testTag("blocs-view")) {
                // Reading frame inside the draw block makes the canvas redraw on every game step.
                frame
                // Nothing is drawn unless Blocs.drawGl is true.
                if (Blocs.drawGl) renderer.draw(this)
            }
            // The peer line adds a flag once the partner has finished, then the partner's last
            // bubble if any.
            if (duo != null) Text(peerLine(peerKid, peerStatus.value) + (if (peerFin.value) " 🏁" else "") + "  " + (bubble.value ?: ""),
                Modifier.align(Alignment.BottomStart).padding(8.dp).testTag("duo-peer"))
            // L'émote part tout de suite, sans attendre le prochain passage de la boucle.
            if (duo != null) EmoteRow(emote, emoteSeq, Modifier.align(Alignment.BottomCenter).padding(8.dp)) {
                // The send runs on the IO dispatcher, so the network call stays off the main
                // thread.
                scope.launch(Dispatchers.IO) { sendDuoPlay(ctx, kid, duo, n, outfitId, Buddy.stage(store, kid), game, finished, emote, emoteSeq) }
            }
            Text("🚪 ${game.world.gatesOpen()} / ${game.world.course.gates.size}   $note", fontSize = 18.sp,
                fontWeight = FontWeight.Bold, color = Pal.ink,
                modifier = Modifier.align(Alignment.TopCenter).padding(8.dp).clip(RoundedCornerShape(12.dp))
                    .background(Color.White.copy(alpha = 0.85f)).padding(horizontal = 12.dp, vertical = 6.dp))
            // The controls are hidden while a question is open or after the finish, so the player
            // cannot be steered then.
            if (stars == null && asked < 0) {
                Joystick(game, Modifier.align(Alignment.BottomStart).padding(24.dp))
                JumpButton(game, Modifier.align(Alignment.BottomEnd).padding(24.dp))
            }
            // When asked is -1, getOrNull returns null and no card is shown.
            val q = qs.getOrNull(asked)
            if (q != null && stars == null) SoftCard(Modifier.align(Alignment.Center).widthIn(max = 640.dp).padding(16.dp)) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(q.prompt, fontSize = 21.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        TextButton({ read(q.prompt) }) { BlocsUiSoundLabel() }
                    }
                    Text(q.lessonTitle, fontSize = 14.sp, color = Pal.soft)
                    q.choices.forEachIndexed { i, c ->
                        val bg = when {
                            // Before a pick all choices are neutral; after it, the right one turns
                            // green, a wrong pick red, and the rest stay neutral.
                            picked < 0 -> Color(0xFFF1F2F8)
                            i == q.answer -> Pal.goodBg
                            i == picked -> Pal.badBg
                            else -> Color(0xFFF1F2F8)
                        }
                        Text(c, Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(bg)
                            .bouncy(enabled = picked < 0) {
                                picked = i
                                if (i == q.answer) Sfx.good() else Sfx.bad()
                            }.padding(14.dp).testTag("blocs-choice-$i"), fontSize = 19.sp)
                    }
                    if (picked >= 0) {
                        val ok = picked == q.answer
                        Text(if (ok) cheer() else "${soft()} ${q.explain}", fontSize = 17.sp, color = if (ok) Pal.good else Pal.bad)
                        BigButton(if (ok) "La porte s'ouvre ➜" else "Retour au point de contrôle", Modifier.fillMaxWidth()) {
                            // A wrong answer is logged as an error and both outcomes are tallied.
                            // asked is cleared before game.answer, so if the answer leads to a new
                            // Ask, its fresh index is not overwritten.
                            if (!ok) store.addError(kid, q.lessonId, q.prompt, q.choices[picked], q.choices[q.answer])
                            store.tally(kid, ok)
                            asked = -1
                            game.answer(ok)
                        }
                    }
                }
            }
            // A local copy of the delegated stars, so the null check smart-casts.
            val s = stars
            if (s != null) SoftCard(Modifier.align(Alignment.Center).widthIn(max = 560.dp).padding(16.dp)) {
                Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("🏁 Parcours réussi !", fontSize = 28.sp, fontWeight = FontWeight.Black, color = Pal.ink)
                    // A result of 0 means no stars were paid, and the text gives the daily-limit
                    // reasons.
                    if (s > 0) { StarRow(s, Blocs.STARS, 36); Text("+$s ⭐", fontSize = 20.sp, fontWeight = FontWeight.Bold) }
                    else Text("Pas d'étoiles cette fois : ce parcours est déjà payé aujourd'hui, ou tu as fini ${Blocs.PAID_PER_DAY} parcours aujourd'hui.",
                        fontSize = 16.sp, color = Pal.soft, textAlign = TextAlign.Center)
                    // Replaces this screen with course n + 1 and keeps the same duo room; the last
                    // course shows no such button.
                    if (n < Blocs.COURSES) BigButton("Parcours suivant ➜", Modifier.fillMaxWidth()) { replaceTop(Dest.BlocsPlay(kid, n + 1, duo)) }
                    OutlinedButton(back, Modifier.fillMaxWidth()) { BlocsUiBackLabel() }
                }
            }
        }
    }
}

/** Pas de temps du jeu, en ms. */
private const val FRAME_MS = 16L

/** Le joystick : glisser depuis le centre ; vers le haut, on avance. */
@Composable
private fun Joystick(game: BlocsGame, modifier: Modifier) {
    // The finger's offset from the stick centre, in pixels.
    var knob by remember { mutableStateOf(Offset.Zero) }
    Box(modifier.size(150.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.18f))
        .testTag("blocs-stick")
        .pointerInput(game) {
            // Radius in pixels, half the measured width.
            val r = size.width / 2f
            detectDragGestures(
                onDragStart = { knob = it - Offset(r, r) },
                onDragEnd = { knob = Offset.Zero; game.joyX = 0f; game.joyY = 0f },
                onDragCancel = { knob = Offset.Zero; game.joyX = 0f; game.joyY = 0f },
            ) { change, drag ->
                change.consume()
                knob += drag
                val d = knob.getDistance()
                // Clamps the knob to the circle: (0, -300) has d = 300 > 150 and becomes (0,
                // -150), giving joyX = 0 and joyY = 1. y is negated because screen y grows
                // downward, so pushing up gives a positive joyY.
                if (d > r) knob = knob / d * r
                game.joyX = knob.x / r; game.joyY = -knob.y / r
            }
        }, contentAlignment = Alignment.Center) {
        Box(Modifier.size(60.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.8f)))
    }
}

/** Le bouton de saut : appuyé, on saute (et le saut tamponné de BlocsWorld fait le reste). */
@Composable
private fun JumpButton(game: BlocsGame, modifier: Modifier) {
    // held only drives the button colour. handleJumpButtonHold runs in an endless loop inside the
    // pointer scope and writes game.jump through the lambda; keying on game restarts it for a new
    // game.
    val held = remember { mutableStateOf(false) }
    Box(modifier.size(110.dp).clip(CircleShape)
        .background(if (held.value) Brand.gold else Color.White.copy(alpha = 0.85f))
        .pointerInput(game) { awaitPointerEventScope { while (true) handleJumpButtonHold({ game.jump = it }, held) } },
        contentAlignment = Alignment.Center) {
        Text("Saut", fontSize = 22.sp, fontWeight = FontWeight.Black, color = Pal.ink)
    }
}
