/*
 * Drives the app under Robolectric through Compose semantics, from a kid's home screen into each
 * training exercise. Each test calls start to build MainActivity and tap the kid's name, then
 * steers by tapping visible texts or test tags. It reads questions from tagged nodes, answers
 * through the keypad or choice tags, and checks both the screen texts and what a fresh Store has
 * persisted. All helpers share the one activity controller in app, so start can be called again
 * mid-test to switch kid.
 */
package fr.solnenor.ecole

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** Le menu des entraînements et chacun de ses exercices, depuis l'accueil d'un enfant. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class TrainingTest {
    /**
     * An empty rule launches nothing itself: queries only find a hierarchy once start has built
     * the activity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * first throws if no kid has this id, so the tests need these ids in KIDS.
     */
    private val lina = KIDS.first { it.id == "lina" }
    private val tom = KIDS.first { it.id == "tom" }
    /**
     * A new Store on every call, built from the application, so a read after UI actions sees what
     * the app has saved.
     */
    private fun store() = Store(RuntimeEnvironment.getApplication())
    /**
     * Null until the first start; it holds the activity that the test's last start built.
     */
    private var app: org.robolectric.android.controller.ActivityController<MainActivity>? = null
    private fun start(kid: Kid, vararg taps: String) {
        // The previous activity goes through pause, stop and destroy before the next is built, so
        // a second start leaves only one live activity from these helpers.
        app?.pause()?.stop()?.destroy()
        // setup() takes the activity through create, start and resume, so its screen can be
        // queried right away.
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        tap(kid.name)
        taps.forEach { tap(it) }
    }
    /**
     * The second argument searches the unmerged tree, so a text inside a merged button still
     * counts; the result is a Boolean and asserts nothing.
     */
    private fun has(t: String) = compose.onAllNodes(hasText(t), true).fetchSemanticsNodes().isNotEmpty()
    private fun tagged(tag: String) = compose.onAllNodes(hasTestTag(tag), true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Depth-first list of a node and all its descendants, with each parent before its children.
     */
    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
    /**
     * The Text property holds a list of annotated strings; a node without one adds nothing.
     */
    private fun SemanticsNode.texts() = all().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { x -> x.text } }
    /**
     * Every text under every root, used mostly as an assertion message to show what the screen
     * held.
     */
    private fun texts(): List<String> = compose.onAllNodes(isRoot(), true).fetchSemanticsNodes().flatMap { it.texts() }
    /**
     * fetchSemanticsNode fails unless exactly one node carries the tag.
     */
    private fun textsOf(tag: String) = compose.onNodeWithTag(tag, true).fetchSemanticsNode().texts()

    private fun tap(t: String) {
        compose.waitForIdle()
        // Scrolling is tried only when the merged tree has the text, and runCatching ignores the
        // failure when no scrollable parent exists; compose.tap then does the tap.
        if (compose.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty())
            runCatching { compose.onAllNodes(hasText(t)).onFirst().performScrollTo() }
        compose.tap(t)
    }
    private fun tapTag(tag: String) {
        // The scroll is best effort, as in tap; waitForIdle lets the next read see the recomposed
        // screen.
        compose.onAllNodes(hasTestTag(tag)).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }
    /** Tape un nombre sur le pavé numérique, touche après touche. */
    private fun pad(n: String) = n.forEach { tapTag("key-$it") }
    /** Passe l'étape « que dois-tu faire ? » en essayant les réponses une à une. */
    private fun passAsk() {
        var i = 0
        // Tries ask-0, ask-1 and so on while the step stays on screen; a wrong option leaves it
        // shown and the next index is tried. If the tags run out first, onFirst has no node and
        // the click fails.
        while (tagged("ask-step")) tapTag("ask-${i++}")
    }

    /** « 12 + 7 = ? », « 30 − 8 = ? »… : le résultat, ou null pour une autre question. */
    private fun solve(q: String): String? {
        // Operands are digits plus the space characters in the class; the operators are the
        // typographic minus, times and division signs, not ASCII.
        val m = Regex("""^([\d  ]+) ([+−×÷]) ([\d  ]+) = \?$""").find(q.trim()) ?: return null
        val (a, op, b) = m.destructured
        // Spaces are dropped before parsing, so "1 200" gives 1200; Long keeps large products in
        // range.
        val x = a.filter(Char::isDigit).toLong(); val y = b.filter(Char::isDigit).toLong()
        // else is division and is integer division, e.g. "30 − 8 = ?" gives "22" and "17 ÷ 5 = ?"
        // gives "3".
        return when (op) { "+" -> x + y; "−" -> x - y; "×" -> x * y; else -> x / y }.toString()
    }

    @Test
    fun trainingMenuOffersEachKidTheirExercises() {
        start(lina, "Entraînement")
        for (t in listOf("Calcul", "Français", "Dictée", "Match des tables", "Problèmes", "Écriture")) assertTrue(t, has(t))
        assertFalse(has("Cap sur la 6e"))
        // The second start tears down lina's activity before tom's menu is checked.
        start(tom, "Entraînement")
        for (t in listOf("Calcul", "Français", "Lecture à voix haute", "Cap sur la 6e")) assertTrue(t, has(t))
        assertFalse(has("Écriture"))
    }

    @Test
    fun mentalMathsCoachChecksEachAnswerAndCountsTheRightOnes() {
        start(lina, "Entraînement", "Calcul")
        var right = 0
        repeat(10) {
            passAsk()
            val q = textsOf("coach-q").joinToString("")
            val answer = solve(q)
            // With choices shown, the first is tapped whatever it says, so only keypad questions
            // are known to be answered right.
            if (tagged("item-choice-0")) tapTag("item-choice-0")
            else { pad(answer ?: "999"); tap("Valider") }
            // An answer counts as right when no correction line begins with "La bonne réponse".
            val ok = !textsOf("item-correction").any { it.startsWith("La bonne réponse") }
            // Un calcul posé juste est accepté ; une réponse au hasard de 999 ne l'est jamais.
            if (answer != null && !tagged("item-choice-0")) assertTrue(q, ok)
            if (ok) right++
            tap(if (it < 9) "Question suivante ➜" else "Terminer ➜")
        }
        // The final button is "Terminer ➜" (it == 9), which leads to the summary.
        assertTrue(texts().toString(), has("$right bonnes réponses sur 10"))
        val s = store()
        // Stars are right answers divided by 3 in integer arithmetic, e.g. 7 right gives 2 stars
        // and 9 gives 3.
        assertEquals(right / 3, s.stars(lina, "coach"))
        assertTrue("coach" in s.missionMarked(lina))
        // Each wrong answer lands in the error book under a lesson id starting "coach-", e.g. 7
        // right leaves 3.
        assertEquals(10 - right, s.errors(lina).count { it.lesson.startsWith("coach-") })
    }

    @Test
    fun frenchCoachRunsASessionOnTheKidsLessons() {
        start(lina, "Entraînement", "Français")
        // Answers "x" or the first choice, right or not; the history check then needs the plural
        // lesson to be among this session's items.
        repeat(FrenchCoach.TOTAL) {
            if (tagged("answer-field")) { compose.onNodeWithTag("answer-field").performTextInput("x"); compose.waitForIdle() }
            else tapTag("choice-0")
            tap("Valider")
            tap("Continuer ➜")
        }
        assertTrue(texts().toString(), has("Entraînement terminé"))
        val s = store()
        assertTrue(s.history(lina, "fr-ce1-francais-pluriel").isNotEmpty())
        assertTrue("coach" in s.missionMarked(lina))
    }

    @Test
    fun dictationChecksTheTypedSentence() {
        start(lina, "Entraînement", "Dictée")
        compose.onNodeWithTag("dictee").performTextInput("Le chat dort sur le lit.")
        tap("Valider")
        assertTrue(texts().toString(), has("Sans faute, bravo !"))
        tap("Suivant ➜")
        // Differs from the expected sentence by a missing accent and the final period, and the
        // screen reports one word to correct.
        compose.onNodeWithTag("dictee").performTextInput("Papa prepare une soupe")
        tap("Valider")
        assertTrue(texts().toString(), has("Presque ! Il reste 1 mot à corriger."))
        val s = store()
        // Phrase 1 validée, phrase 2 à refaire ; la faute va au carnet.
        assertEquals("12", s.dictationState(lina, "CE1").take(2))
        assertEquals("Papa prépare une soupe.", s.errors(lina).single { it.lesson == "dictee" }.expected)
    }

    @Test
    fun tablesMatchScoresGoalsUntilTheWhistle() {
        start(lina, "Entraînement", "Match des tables", "Coup d'envoi !")
        repeat(3) {
            val q = textsOf("tables-q").single()
            // solve must parse the shown question, or !! fails the test.
            pad(solve(q)!!)
            tap("⚽ Tirer")
        }
        // A deliberately wrong shot, so the score stays at 3 and one shot counts as stopped.
        pad("1000"); tap("⚽ Tirer")
        assertTrue(texts().toString(), has("⚽ 3"))
        // Runs the main looper 61 seconds ahead so the match timer ends, then the Compose clock
        // one second so the whistle screen is composed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitForIdle()
        assertTrue(texts().toString(), has("3 buts !"))
        assertEquals(3, store().tablesRecord(lina))
        assertTrue(has("1 tirs arrêtés : les tables ratées reviendront dans l'entraînement."))
    }

    @Test
    fun problemsAreSolvedWithTheCountersOfTheHelp() {
        start(lina, "Entraînement", "Problèmes")
        repeat(4) { n ->
            tap("J'ai compris l'histoire ➜")
            tap("Aide")
            // La réponse se lit sur les jetons : ajoutés après « + », ou barrés.
            val c = textsOf("counters")
            // Index of the "+" token, or -1 when the counters show a crossing-out instead of an
            // addition.
            val plus = c.indexOfFirst { it.trim() == "+" }
            // With "+", tokens before it plus tokens after it, e.g. six texts with "+" at index 3
            // give 3 + 2 = 5; otherwise texts that are not "✕" minus those that are, e.g. five
            // texts with one "✕" give 4 − 1 = 3.
            val answer = if (plus >= 0) plus + (c.size - plus - 1) else c.count { it != "✕" } - c.count { it == "✕" }
            tap("J'ai dessiné ➜")
            passAsk()
            // The first two problems get the read answer and the last two get 99, so exactly two
            // are wrong.
            pad(if (n < 2) answer.toString() else "99")
            tap("Valider")
            assertEquals(n < 2, !textsOf("item-correction").any { it.startsWith("La bonne réponse") })
            // After a wrong answer the button reads "J'ai compris ➜" instead of "Problème suivant
            // ➜".
            tap(if (n < 2) "Problème suivant ➜" else "J'ai compris ➜")
        }
        assertTrue(texts().toString(), has("2 problèmes réussis sur 4"))
        assertEquals(2, store().stars(lina, "problemes"))
        // Each missed problem is kept as an error whose lesson starts with "coach-p".
        assertEquals(2, store().errors(lina).count { it.lesson.startsWith("coach-p") })
    }

    // Le modèle se dessine comme sur la tablette.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun tracingALetterOverItsModelEarnsStars() {
        start(lina, "Entraînement", "Écriture")
        val pad = compose.onNodeWithTag("trace-pad")
        val size = pad.fetchSemanticsNode().size
        val tf = Tracing.typeface(RuntimeEnvironment.getApplication())
        // Ink points of the letter "a" rendered at the pad's own size, so pad and model share
        // coordinates.
        val ink = Tracing.ink(Tracing.mask(tf, "a", size.width, size.height), 1).toSet()
        // Le doigt suit le modèle ligne après ligne, sans jamais en sortir.
        for (y in 0 until size.height step 12) {
            val xs = ink.filter { it.y.toInt() == y }.map { it.x.toInt() }.sorted()
            var from = -1; var last = -1
            // Int.MAX_VALUE ends the last run, since it never follows last by 1.
            for (x in xs + Int.MAX_VALUE) {
                if (x != last + 1) {
                    // Only a run of two or more points becomes a stroke: xs = [10, 11, 12, 20]
                    // draws 10→11→12 and skips the lone 20.
                    if (from >= 0 && last > from) pad.performTouchInput {
                        down(Offset(from.toFloat(), y.toFloat())); moveTo(Offset(((from + last) / 2).toFloat(), y.toFloat()))
                        moveTo(Offset(last.toFloat(), y.toFloat())); up()
                    }
                    from = x
                }
                last = x
            }
        }
        // L'écran se dessine, comme sur la tablette : le tracé se note à la taille dessinée.
        app!!.get().window.decorView.let { v ->
            v.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(v.width, v.height, android.graphics.Bitmap.Config.ARGB_8888)))
        }
        tap("J'ai fini ✔")
        assertTrue(texts().toString(), store().stars(lina, "trace-a") > 0)
        assertTrue(has("Suivant ➜"))
    }

    @Test
    fun cap6BilanSavesStrongAndWeakNotions() {
        start(tom, "Entraînement", "Cap sur la 6e", "Je fais le bilan")
        repeat(40) {
            // return@repeat only skips this pass; the remaining passes of the 40 do nothing once
            // the bilan is shown.
            if (has("Bilan terminé")) return@repeat
            if (tagged("answer-field")) { compose.onNodeWithTag("answer-field").performTextInput("x"); compose.waitForIdle() }
            else if (tagged("choice-0")) tapTag("choice-0")
            tap("Valider")
            tap("Continuer ➜")
        }
        assertTrue(texts().toString(), has("Bilan terminé"))
        // A pair of strong and weak lesson ids; together they must cover every Cap6 topic exactly
        // as a set.
        val bilan = store().cap6(tom)
        assertNotNull(bilan)
        assertEquals(Cap6.topics(Content.get(RuntimeEnvironment.getApplication())).map { it.lesson.id }.toSet(),
            (bilan!!.first + bilan.second).toSet())
        assertTrue(has("${bilan.first.size} notions sûres sur ${bilan.first.size + bilan.second.size}"))
    }

    @Test
    fun readingAloudWithAParentTappingTheMissedWords() {
        start(tom, "Entraînement", "Lecture à voix haute")
        // Tom's first CM2 text, whose card is labelled by its emoji and title.
        val text = Fluence.texts(RuntimeEnvironment.getApplication(), tom, "CM2").first()
        tap("${text.emoji} ${text.title}")
        tap("🎤 Je commence")
        // Sans reconnaissance vocale sur la tablette : un parent touche les mots qui ont accroché.
        assertTrue(texts().toString(), has("Le parent touche les mots qui ont accroché."))
        // Deux mots qu'on ne trouve qu'une fois à l'écran.
        val once = text.words.filter { w -> text.words.count { it == w } == 1 && w !in text.title }.take(2)
        // Each tap marks one word as missed by the listening parent.
        once.forEach { tap(it) }
        tap("J'ai fini")
        val run = store().fluenceHistory(tom).last()
        // Accuracy is the integer percentage of words not missed, e.g. 50 words give 48 × 100 / 50
        // = 96.
        assertEquals((text.words.size - 2) * 100 / text.words.size, run.acc)
        assertTrue(tagged("read-result"))
        assertTrue(has("${run.wpm} mots par minute"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // les vraies mesures du texte
    fun dailyMathsRecordsTheAnswersAndAParentOpensTheRestForTheDay() {
        // Set before start, so the home screen opens with the maths tile locked.
        store().setMathFirst(lina, true)
        start(lina)
        assertTrue(tagged("maths-locked-tile"))
        // Le sous-titre des maths tient dans sa tuile ; une tuile verrouillée ne s'ouvre pas.
        fun fits(subtitle: String) {
            val layout = mutableListOf<TextLayoutResult>()
            compose.onNodeWithText(subtitle, useUnmergedTree = true).fetchSemanticsNode()
                .config[SemanticsActions.GetTextLayoutResult].action!!(layout)
            assertFalse(subtitle, layout[0].didOverflowHeight)
        }
        fits("Commence par là, le reste suit !")
        tap("Leçons")
        assertTrue(texts().toString(), tagged("home-grid"))
        tap("Mes maths du jour")
        // Computed from the same saved state, before the round, to know which notion the round
        // records.
        val notion = Maths.pick(store(), lina)
        // Always taps the first maths choice; only the recording of answers is checked, not their
        // correctness.
        repeat(Maths.SCAN_Q) {
            tapTag("maths-choice")
            tap("Continuer ➜")
        }
        assertTrue(texts().toString(), tagged("maths-round-end"))
        assertNotNull(store().mathScan(lina, notion.id))
        tap("🔒 Parent")
        val q = texts().first { it.startsWith("Combien font ") }
        // The gate's question is read from the screen; the regex takes one digit per factor, and
        // their product is typed.
        val (a, b) = Regex("""(\d) × (\d)""").find(q)!!.destructured
        compose.onNodeWithTag("parent-check").performTextInput("${a.toInt() * b.toInt()}")
        tap("Ouvrir tout pour aujourd'hui")
        assertTrue(store().mathLifted(lina))
        assertFalse(tagged("maths-locked-tile"))
        fits("À faire aujourd'hui")
        tap("Leçons")
        // Once lifted, "Leçons" leaves the home grid instead of staying on it.
        assertFalse(tagged("home-grid"))
    }
}
