/*
 * Builds a child's daily mission and draws it as a card, alongside a parent gate, a time-up
 * screen, a back-guard dialog and text-to-speech helpers. Mission composes a list of step ids
 * once, while store.missionPlan is empty, and saves it. After that, each call to steps rebuilds
 * Step values from current store state, so titles, targets and done flags follow progress while
 * the list itself stays fixed. mark records one step and completes the mission when every rebuilt
 * step is done. MissionCard recomputes steps whenever store.version changes and completes the
 * mission on its own. readable cleans text before rememberReader speaks it.
 */
package fr.solnenor.ecole

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.random.Random

/**
 * Mission — le parcours du jour : coach, révision, reprise des erreurs, leçon et histoire.
 * Les étapes "done" sont marquées à l'usage ; la mission est close quand toutes le sont.
 */
object Mission {
    /**
     * These ids are what the saved plan and the marked set hold. steps maps any id it does not
     * recognise to null and drops it, so renaming one makes saved plans lose that step.
     */
    const val COACH = "coach"
    const val REVIEW = "review"
    const val ERRORS = "errors"
    const val LESSON = "lesson"
    const val STORY = "story"
    const val REVIEW_QUESTIONS = 6

    /**
     * One card of the mission. done switches the card to its check mark. Only a REVIEW step with
     * nothing to revise gets a null dest, and MissionCard navigates only when dest is non-null.
     */
    data class Step(
        val id: String,
        val emoji: String,
        val title: String,
        val sub: String,
        val done: Boolean,
        val dest: Dest?,
    )

    /** Coach du jour selon un cycle de 4 jours (jour mod 4), différent pour les plus jeunes. */
    fun coachOf(day: Long, french: Boolean, young: Boolean = false): String =
        if (young) when ((day % 4).toInt()) {
            /**
             * Cycle example: on day 6, 6 % 4 = 2, so a young child gets "pb" and an older one gets
             * "calcul". Day 7 gives "dictee" in both branches.
             */
            0 -> "pb"
            1 -> if (french) "fr" else "calcul"
            2 -> "pb"
            else -> "dictee"
        } else when ((day % 4).toInt()) {
            1 -> if (french) "fr" else "calcul"
            3 -> "dictee"
            else -> "calcul"
        }

    /**
     * Works in priority order: unstarred school lessons first, then unstarred lessons from the
     * second list of cap6, then lessons for the child's level. Ids that content.lesson cannot
     * resolve are skipped at each stage.
     */
    fun nextLesson(kid: Kid, store: Store, content: Content): Lesson? {
        val studied = store.school(kid).mapNotNull { content.lesson(it) }
        studied.firstOrNull { store.stars(kid, it.id) == 0 }?.let { return it }
        // puis les leçons pas encore faites de la seconde liste de cap6
        store.cap6(kid)?.second?.mapNotNull { content.lesson(it) }
            ?.firstOrNull { store.stars(kid, it.id) == 0 }?.let { return it }
        val mine = content.lessonsFor(store.level(kid))
        // d'abord les leçons pas encore faites ; s'il n'en reste aucune,
        // celle travaillée il y a le plus longtemps.
        val unseen = mine.filter { store.stars(kid, it.id) == 0 }
        if (unseen.isEmpty()) {
            if (mine.isEmpty()) return null
            // Once every level lesson has stars, the one with the smallest lessonAt, meaning the
            // least recently worked, comes back.
            return mine.minBy { store.lessonAt(kid, it.id) }
        }
        // on alterne les matières selon le jour
        val subjects = unseen.map { it.subject }.distinct()
        // subjects keeps first-appearance order and cannot be empty here. For example, with unseen
        // subjects [maths, fr] on day 7, 7 % 2 = 1 picks fr, and the first unseen French lesson is
        // returned.
        val take = subjects[(store.dayNumber() % subjects.size).toInt()]
        return unseen.first { it.subject == take }
    }

    /** Leçons à réviser aujourd'hui : celles de l'école d'abord, puis par jour d'échéance. */
    fun due(kid: Kid, store: Store, content: Content): List<Lesson> {
        val sur = store.school(kid)
        val revision = (content.lessonsFor(store.level(kid)) + content.languagesFor(store.level(kid)))
            .filter { store.reviewDue(kid, it.id) }
        // Boolean keys sort false before true, so lessons listed in school(kid) come first. Ties
        // are broken by the earliest due day.
        return revision.sortedWith(compareBy({ it.id !in sur }, { store.dueDay(kid, it.id) }))
    }

    /** Leçons des évaluations actives, sans doublon, triées par jour d'éval puis par date de travail. */
    fun evalLessons(kid: Kid, store: Store, content: Content): List<Pair<Lesson, Eval>> {
        // distinctBy runs before the sort and keeps the first occurrence in activeEvals order. A
        // lesson shared by two evals therefore stays paired with the eval listed first, whichever
        // is sooner.
        return store.activeEvals(kid)
            .flatMap { ev -> ev.lessons.mapNotNull { id -> content.lesson(id)?.let { it to ev } } }
            .distinctBy { it.first.id }
            .sortedWith(compareBy({ it.second.day }, { store.lessonAt(kid, it.first.id) }))
    }

    /** Libellé du jour d'une éval : aujourd'hui, demain ou dans n jours. */
    fun whenText(store: Store, day: Long): String {
        // Example: an eval on day 105 seen on day 103 gives d = 2, which reads "dans 2 jours".
        val d = day - store.dayNumber()
        return when (d) {
            0L -> "aujourd'hui"; 1L -> "demain"; else -> "dans $d jours"
        }
    }

    fun steps(ctx: Context, store: Store, kid: Kid): List<Step> {
        val content = Content.get(ctx)
        val today = store.dayNumber()
        val dueReview = due(kid, store, content)
        // Picks the first eval lesson, in sorted order, that has no stars yet or was last worked
        // on an earlier day than today.
        val evalTodo = evalLessons(kid, store, content).firstOrNull { (l, _) ->
            store.stars(kid, l.id) == 0 || store.dayNumber(store.lessonAt(kid, l.id) * 1000) < today
        }
        // Plan du jour : composé une fois, puis figé.
        var ids = store.missionPlan(kid)
        // REVIEW and ERRORS enter the plan only if there was work for them when it was composed.
        // Later changes never add or remove steps; those two steps instead show as done once
        // nothing is left.
        if (ids.isEmpty()) {
            ids = listOf(
                COACH,
                if (dueReview.isNotEmpty() || evalTodo != null) REVIEW else null,
                if (Redo.todo(ctx, store, kid).isNotEmpty()) ERRORS else null,
                LESSON,
                STORY,
            ).filterNotNull()
            store.setMissionPlan(kid, ids)
        }
        val marked = store.missionMarked(kid)
        // mapNotNull plus the else branch drop unknown ids, so the step count can be smaller than
        // the plan size.
        val steps = ids.mapNotNull { id ->
            when (id) {
                REVIEW -> {
                    // The eval lesson wins over ordinary revision. first is null only when both
                    // are missing, and that makes the step done with a null dest.
                    val first = evalTodo?.first ?: dueReview.firstOrNull()
                    // An eval lesson that was never started opens the lesson view instead of a
                    // quiz.
                    if (evalTodo != null && store.stars(kid, evalTodo.first.id) == 0) {
                        // leçon d'éval jamais abordée : la fiche d'abord, le quiz ensuite
                        Step(id, "📅", "Pour l'évaluation", evalTodo.first.title, id in marked,
                            Dest.LessonView(kid, evalTodo.first.id))
                    } else Step(id, if (evalTodo != null) "📅" else "🔁",
                        "Pour l'évaluation".takeIf { evalTodo != null } ?: "Révision",
                        (evalTodo?.first ?: first)?.title ?: "Tout est revu",
                        id in marked || first == null,
                        (evalTodo?.first ?: first)?.let { Dest.Quiz(kid, it.id, true) })
                }
                STORY -> {
                    // When nextStory finds nothing, the step falls back to the stories list with
                    // an empty subtitle.
                    val s = nextStory(kid, store, Stories.all(ctx))
                    Step(id, "📖", "Histoire", s?.title.orEmpty(), id in marked,
                        s?.let { Dest.StoryView(kid, it.id) } ?: Dest.StoriesList(kid))
                }
                LESSON -> {
                    val nl = nextLesson(kid, store, content)
                    // Only a lesson that comes from school(kid) gets the school emoji and title.
                    val school = nl != null && nl.id in store.school(kid)
                    Step(id, if (school) "🏫" else "📚",
                        if (school) "Leçon de l'école" else "Leçon",
                        nl?.title.orEmpty(), id in marked,
                        nl?.let { Dest.LessonView(kid, it.id) } ?: Dest.Lessons(kid))
                }
                COACH -> {
                    // On days where day % 4 == 1, a child with maths gets the maths step instead
                    // of coachOf's choice. That step also counts as done when mathDone is true,
                    // even if it is unmarked.
                    if (store.hasMaths(kid) && store.dayNumber() % 4 == 1L) {
                        // un jour sur quatre, les maths à son rythme
                        Step(id, "🔢", "Mes maths", "${store.mathMinutes(kid)} min avec les nombres",
                            id in marked || store.mathDone(kid), Dest.Maths(kid))
                    } else when (coachOf(store.dayNumber(),
                        FrenchCoach.topics(kid, store, content, true).isNotEmpty(), kid.young)) {
                        "pb" -> Step(id, "🧩", "Problèmes", "4 problèmes pas à pas",
                            id in marked, Dest.Problems(kid))
                        "fr" -> Step(id, "✏️", "Français", "10 questions mélangées",
                            id in marked, Dest.CoachFr(kid))
                        "dictee" -> Step(id, "🎧", "Dictée", "5 phrases à écrire",
                            id in marked, Dest.Dictation(kid))
                        else -> Step(id, "🎯", "Calcul", "10 questions à ton rythme",
                            id in marked, Dest.Coach(kid))
                    }
                }
                ERRORS -> {
                    val n = Redo.todo(ctx, store, kid).size
                    Step(id, "🩹", "Je reprends mes erreurs",
                        if (n == 0) "Tout est repris" else "$n question${if (n > 1) "s" else ""}",
                        id in marked || n == 0, Dest.Errors(kid))
                }
                else -> null
            }
        }
        return steps
    }

    /**
     * Vidéos à précharger : celles de la prochaine leçon, de la première leçon
     * d'évaluation et des leçons à réviser, sans doublon.
     */
    fun videosToPrefetch(ctx: Context, store: Store, kid: Kid): List<String> {
        val content = Content.get(ctx)
        // Order is next lesson, then the first eval lesson, then due lessons. Lessons without a
        // videoId are dropped, and distinct keeps the first copy of each id.
        return (listOfNotNull(nextLesson(kid, store, content)) +
            evalLessons(kid, store, content).take(1).map { it.first } +
            due(kid, store, content))
            .mapNotNull { it.videoId }.distinct()
    }

    /**
     * L'histoire à lire ensuite : une non lue de son niveau (ou sans niveau), sinon une autre non lue,
     * sinon une histoire choisie selon le jour.
     */
    fun nextStory(kid: Kid, store: Store, stories: List<Story>): Story? {
        val level = store.level(kid)
        // Only "lecture" stories count. A story counts as unread while the stars for "story-<id>"
        // are 0.
        val pool = stories.filter { it.kind == "lecture" }
        // coerceAtLeast(1) avoids dividing by zero when the pool is empty; getOrNull then returns
        // null. Example: 5 stories all read on day 12 gives index 12 % 5 = 2.
        return pool.filter { store.stars(kid, "story-${it.id}") == 0 }.let { left ->
            left.firstOrNull { it.level.isEmpty() || it.level == level } ?: left.firstOrNull()
        } ?: pool.getOrNull((store.dayNumber() % pool.size.coerceAtLeast(1)).toInt())
    }

    /** Marque [step] fait ; la dernière étape coche la mission du jour. */
    fun mark(ctx: Context, store: Store, kid: Kid, step: String) {
        store.markMission(kid, step)
        // Completion is checked on freshly rebuilt steps, so the same rules apply as on the card:
        // for example, ERRORS counts as done once no errors remain.
        if (steps(ctx, store, kid).all { it.done }) store.completeMission(kid)
    }
}

/** Carte « Ma mission du jour » en dégradé de la couleur de l'enfant : étapes en
 * cartes, en ligne sur les écrans larges, en colonne sinon. Se valide toute seule
 * quand les étapes sont faites. */
@Composable
fun MissionCard(kid: Kid, go: (Dest) -> Unit) {
    val store = LocalStore.current
    // Reading this Compose state during composition makes the card recompose whenever the store
    // bumps its version, which rebuilds steps below.
    store.version.intValue
    val ctx = LocalContext.current
    val steps = Mission.steps(ctx, store, kid)
    // done compares the done count with the size, so an empty step list also counts as done.
    val done = steps.count { it.done } == steps.size
    val count = steps.count { it.done }
    // Précharge les vidéos de la mission, les histoires et le guide ;
    // relancé quand l'enfant ou le jour change.
    val day = store.dayNumber()
    // Keyed on kid and day, the prefetch runs once per child per day rather than on every
    // recomposition.
    LaunchedEffect(kid, day) {
        VideoCache.prefetch(ctx, Mission.videosToPrefetch(ctx, store, kid))
        StoryCache.prefetch(ctx, store)
        Cine.refresh(ctx, store)
    }
    // Valide automatiquement la mission quand toutes les étapes sont faites.
    LaunchedEffect(done) { if (done) { store.completeMission(kid); if (store.takeCelebration(kid)) Fx.party(true) } }
    val streak = store.streak(kid)
    val shape = RoundedCornerShape(30.dp)
    Box(
        Modifier.fillMaxWidth().appear(0).shadow(12.dp, shape, ambientColor = kidColor(kid), spotColor = kidColor(kid)).clip(shape)
            .background(kidColors(kid).let { Brush.linearGradient(it) }).drawBehind {
                // Decorative circles are sized from the card. On a card 200 px tall, this one has
                // radius 180 and is centred near the top-right corner.
                drawCircle(Color.White.copy(alpha = .12f), radius = size.height * .9f, center = Offset(size.width * .88f, size.height * .1f))
                drawCircle(Color.White.copy(alpha = .08f), radius = size.height * .6f, center = Offset(size.width * .62f, size.height * 1.1f))
            }.testTag("mission")
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        if (done) "Mission accomplie ! 🎉" else "Ma mission du jour",
                        color = Color.White, fontSize = 25.sp, fontWeight = FontWeight.Black
                    )
                    // Three cases. For example, 0 of 5 reads "5 étapes pour gagner 3 étoiles", and
                    // 2 of 5 reads "2 sur 5, continue !".
                    Text(
                        if (done) "Trois étoiles gagnées. À demain pour la suite !"
                        else if (count == 0) "${steps.size} étapes pour gagner 3 étoiles"
                        else "$count sur ${steps.size}, continue !",
                        color = Color.White.copy(.92f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold
                    )
                }
                if (streak >= 2) { // série affichée dès 2 jours
                    Box(
                        Modifier.clip(RoundedCornerShape(50)).background(Color.White).padding(horizontal = 14.dp, vertical = 8.dp)
                    ) {
                        Text(
                            "🔥 $streak jours d'affilée",
                            color = kidColor(kid), fontSize = 15.sp, fontWeight = FontWeight.Black
                        )
                    }
                }
            }
            // Rappel de la prochaine évaluation prévue.
            store.activeEvals(kid).firstOrNull()?.let { ev ->
                Spacer(Modifier.height(8.dp))
                // The ending switches from daily revision to the "prêt" line once today reaches
                // ev.day. The extra "e" depends on kid.young.
                val phrase = "📅  Évaluation « ${ev.title} » ${Mission.whenText(store, ev.day)}" +
                    (if (ev.day > store.dayNumber()) " : on révise chaque jour" else " : tu es prêt${if (kid.young) "e" else ""} !")
                Text(
                    phrase,
                    Modifier.clip(RoundedCornerShape(50)).background(Color.White.copy(.2f)).padding(horizontal = 14.dp, vertical = 6.dp).testTag("mission-eval"),
                    color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold
                )
            }
            Spacer(Modifier.height(12.dp))
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Above 640 dp the steps share one row with equal weights; below that they stack
                // full width.
                if (maxWidth > 640.dp) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        steps.forEach { s -> StepBox(kid, s, Modifier.weight(1f)) { s.dest?.let(go) } }
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        steps.forEach { s -> StepBox(kid, s, Modifier.fillMaxWidth()) { s.dest?.let(go) } }
                    }
                }
            }
        }
    }
}

@Composable
private fun StepBox(kid: Kid, s: Mission.Step, modifier: Modifier, function: () -> Unit) {
    // Done cards are drawn at 80% white. bouncy receives whether a dest exists along with the
    // click handler.
    Row(
        modifier.clip(RoundedCornerShape(20.dp)).background(Color.White.copy(if (s.done) .8f else 1f)).bouncy(s.dest != null, function)
            .padding(horizontal = 12.dp, vertical = 10.dp).testTag("mission-${s.id}"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(42.dp).clip(CircleShape).background(if (s.done) Pal.good else kidColor(kid).copy(alpha = 0.13f)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                if (s.done) "✔" else s.emoji,
                color = if (s.done) Color.White else Pal.ink, fontSize = 21.sp, fontWeight = FontWeight.Black
            )
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            // Titre sur une ligne, sous-titre sur deux au plus, tronqués en …
            Text(
                s.title, color = Pal.ink, fontSize = 16.sp, fontWeight = FontWeight.Black,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            Text(
                if (s.done) "Fait, bravo !" else s.sub,
                color = if (s.done) Pal.good else Pal.soft,
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/** Porte des écrans parents : le code parent s'il existe, sinon une multiplication. */
@Composable
fun ParentCheck(store: Store, modifier: Modifier = Modifier, onOk: () -> Unit) {
    // Both factors are remembered, so the question stays the same across recompositions.
    // nextInt(6, 10) gives 6 to 9, so the product is at most 81, within the 3-digit input limit.
    val a = remember { Random.nextInt(6, 10) }
    val b = remember { Random.nextInt(6, 10) }
    var s by remember { mutableStateOf("") }
    var refused by remember { mutableStateOf("") }
    // When a parent code exists, the field takes 4 masked digits; otherwise it asks for the
    // product.
    val setCode = store.hasParentCode()
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Text(
            if (setCode) "Code parent" else "Combien font $a × $b ?",
            fontSize = 18.sp, fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = s,
            onValueChange = { t ->
                s = t.filter(Char::isDigit).take(if (setCode) 4 else 3)
                // Le code n'est essayé qu'entier : chaque erreur compte pour le blocage.
                if (if (setCode) s.length == 4 && store.tryParentCode(s) else s == (a * b).toString()) { s = ""; onOk() }
                else if (setCode && s.length == 4) {
                    s = ""
                    val left = store.parentLockLeftMs()
                    // Milliseconds are rounded up to whole seconds. For example, 1500 ms left
                    // shows "2 s".
                    refused = if (left > 0) "Trop d'essais : réessaie dans ${(left + 999) / 1000} s." else "Ce n'est pas le bon code."
                }
            },
            singleLine = true, modifier = Modifier.width(180.dp).testTag("parent-check"),
            textStyle = LocalTextStyle.current.copy(fontSize = 24.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center),
            visualTransformation = if (setCode) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = if (setCode) KeyboardType.NumberPassword else KeyboardType.Number)
        )
        if (refused.isNotEmpty()) Text(refused, color = Pal.bad, fontSize = 16.sp)
    }
}

/** Plus de temps aujourd'hui : une histoire reste possible, un parent peut
 * rallonger de 15 minutes, le retour ramène au choix de l'enfant. */
@Composable
fun TimeUpScreen(kid: Kid, onStories: () -> Unit, onProfiles: () -> Unit, onMore: () -> Unit) {
    val store = LocalStore.current
    var ask by remember { mutableStateOf(false) }
    // Back here always leads to the profile choice and never to the screen underneath.
    BackHandler { onProfiles() } // retour = changer d'enfant
    // Les taps ne traversent pas vers l'écran du dessous.
    Backdrop(kid, Modifier.pointerInput(Unit) { detectTapGestures {} }.testTag("time-up")) {
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center
        ) {
            Floating("🌙", 72)
            Spacer(Modifier.height(10.dp))
            Text("C'est fini pour aujourd'hui, ${kid.name} !", color = Pal.ink, fontSize = 30.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            Text("Tu as bien travaillé. On se retrouve demain.", color = Pal.soft, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(22.dp))
            BigButton("📖  Écouter une histoire", Modifier.fillMaxWidth(0.5f), Pal.stories) { onStories() }
            Spacer(Modifier.height(18.dp))
            if (ask) {
                // On success the check is hidden first, then 15 minutes are added, then onMore
                // runs.
                ParentCheck(store, onOk = { ask = false; store.addExtraMinutes(kid, 15); onMore() })
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    TextButton(onClick = { ask = true }) { Text("Rallonger (parent)", color = Pal.soft, fontSize = 17.sp) }
                    TextButton(onClick = onProfiles) { Text("Changer d'enfant", color = Pal.soft, fontSize = 17.sp) }
                }
            }
        }
    }
}

// Retour protégé : quand enabled est vrai, quitter demande confirmation ;
// sinon la fonction renvoyée revient directement en arrière.
@Composable
fun rememberLeaveGuard(enabled: Boolean, title: String, text: String, back: () -> Unit): () -> Unit {
    var ask by remember { mutableStateOf(false) }
    // Back is intercepted only while enabled. Otherwise the system back behaviour passes through.
    BackHandler(enabled = enabled) { ask = true }
    // The confirm button keeps the user on screen; only the dismiss button, "Parent, continuer",
    // calls back.
    if (ask) AlertDialog(
        title = { Text(title, fontWeight = FontWeight.Black) },
        text = { Text(text, fontSize = 17.sp) },
        onDismissRequest = { ask = false },
        confirmButton = { TextButton(onClick = { ask = false }) { Text("Non, rester") } },
        dismissButton = { TextButton(onClick = { ask = false; back() }) { Text("Parent, continuer") } }
    )
    // Keyed on enabled and back, so the returned function always sees their current values. It
    // opens the same dialog that system back does.
    return remember(enabled, back) { { if (enabled) ask = true else back() } }
}

/** Prépare un texte pour la synthèse vocale : blancs lus « quelque chose »,
 * × et ÷ en mots, emoji et symboles retirés. */
fun readable(text: String): String {
    // The order matters: blanks are replaced before symbols are stripped, and spaces are collapsed
    // last. Example: "3 × ___ = 12 🙂" becomes "3 fois quelque chose = 12".
    var s = text
    // Les blancs d'un exercice (____, ..., …) en « quelque chose » audible.
    s = s.replace(Regex("_{2,}|\\.{3,}|…"), " quelque chose ")

    // Symboles lus en dur.
    s = s.replace("×", " fois ").replace("÷", " divisé par ")

    // Emoji et symboles retirés, le texte autour reste.
    s = s.replace(Regex("[\\p{So}\\p{Sk}\\p{Cs}\\uFE0F\\u200D]"), " ")

    // Espaces propres (après les retraits ci-dessus).
    s = s.replace(Regex("\\s+"), " ").trim()

    return s
}

/** Lecteur vocal : renvoie (lire, arrêter). `pending` garde un texte demandé
 * avant que le TTS soit prêt, lu dès qu'il l'est. */
@Composable
fun rememberReader(): Pair<(String) -> Unit, () -> Unit> {
    val ctx = LocalContext.current
    // A one-slot array holds the engine so the remembered lambdas read the instance created in the
    // effect without needing recomposition.
    val tts = remember { arrayOfNulls<TextToSpeech>(1) }
    // Plain fields rather than Compose state, because changing them must not trigger
    // recomposition.
    val st = remember {
        object {
            var ready = false
            var pending: String? = null
        }
    }
    DisposableEffect(Unit) {
        tts[0] = Voices.open(ctx) { ok ->
            if (ok == null) return@open
            Voices.pick(ok, Locale.FRANCE)
            st.ready = true
            // Only the latest request made before readiness is kept, because read overwrites
            // pending. It is spoken once, then cleared.
            st.pending?.let { ok.speak(readable(it), TextToSpeech.QUEUE_FLUSH, null, "lu") }
            st.pending = null
        }
        // The engine is shut down and the slot cleared when the composable leaves, so later read
        // calls do nothing.
        onDispose { tts[0]?.shutdown(); tts[0] = null }
    }
    val read: (String) -> Unit = remember(st, tts) {
        { s -> if (st.ready) tts[0]?.speak(readable(s), TextToSpeech.QUEUE_FLUSH, null, "lu") else st.pending = s }
    }
    // pending is cleared too, so text requested before readiness is not spoken after a stop.
    val stop: () -> Unit = remember(st, tts) { { st.pending = null; tts[0]?.stop() } }
    return read to stop
}
