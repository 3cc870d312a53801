/*
 * Drives the real MainActivity under Robolectric on a landscape tablet-sized screen and checks,
 * through the Compose semantics tree, the lessons, quizzes, review cards, error replay,
 * discoveries, experiments and language packs. Each UI test starts the activity and moves through
 * it by tapping visible texts. It then compares what the screen says with what Store reports, so
 * the display and the saved data are checked together. The helpers share only the compose rule,
 * and store() builds a new Store on every call. The last test needs no UI: it checks a generated
 * alphabetical-order activity against the French collator.
 */
package fr.solnenor.ecole

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.text.Collator
import java.util.Locale
import kotlin.random.Random

/** Leçons, quiz, cartes, erreurs, découvertes, expériences et langues, depuis l'accueil de Lina. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class LessonsTest {
    /**
     * An empty rule attaches to no activity, so each UI test must call start() before the rule has
     * anything to query.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Resolved from KIDS; first throws NoSuchElementException if no kid has the id "lina".
     */
    private val lina = KIDS.first { it.id == "lina" }
    /**
     * The one lesson id used to read stars, due day and stage from Store and to force its review.
     */
    private val dizaines = "ce1-maths-dizaines"
    private fun store() = Store(RuntimeEnvironment.getApplication())
    /**
     * setup() runs the activity through create, start and resume, so the Compose content exists
     * before the first tap.
     */
    private fun start() { Robolectric.buildActivity(MainActivity::class.java).setup() }
    /**
     * The true argument searches the unmerged tree, so text inside merged buttons or cards is
     * found too. The result is true as soon as one node has that exact text.
     */
    private fun has(t: String) = compose.onAllNodes(hasText(t), true).fetchSemanticsNodes().isNotEmpty()

    /** Les textes de tous les écrans ouverts (la page et ses dialogues). */
    private fun texts(): List<String> = compose.onAllNodes(isRoot(), true).fetchSemanticsNodes().flatMap { r ->
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        // Walks each root recursively and gathers every Text value of every node in tree order, so
        // the same string can appear more than once.
        r.all().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { x -> x.text } }
    }

    /** Touche [t] comme un doigt, après l'avoir fait venir à l'écran s'il est plus bas dans la page. */
    private fun tap(t: String) {
        // Lets pending recompositions settle first, so the existence check sees the current
        // screen.
        compose.waitForIdle()
        // Scrolling is only tried when some node has the text, and runCatching ignores the failure
        // when that node is not inside a scrollable container.
        if (compose.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty())
            runCatching { compose.onAllNodes(hasText(t)).onFirst().performScrollTo() }
        // The click itself is done by the compose.tap extension with the same text.
        compose.tap(t)
    }
    private fun tagged(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    /**
     * onNodeWithTag fails unless exactly one node carries the answer-field tag.
     */
    private fun type(text: String) { compose.onNodeWithTag("answer-field").performTextInput(text); compose.waitForIdle() }
    private fun back() { compose.onNodeWithContentDescription("Retour").performClick(); compose.waitForIdle() }

    /** Le quiz des dizaines, tout juste du premier coup. */
    private fun quizDizainesRight() {
        // 5 is the tens digit of 58, as the explanation asserted next confirms.
        tap("5"); tap("Valider")
        assertTrue(texts().toString(), has("58 = 50 + 8 : il y a 5 dizaines."))
        tap("Continuer ➜")
        // 36 is the typed answer. With both answers right on the first try the quiz ends here, so
        // the last button is "Voir mon résultat" rather than "Continuer ➜".
        type("36"); tap("Valider"); tap("Voir mon résultat")
    }

    /** Répond à tout jusqu'au résultat (révision : questions tirées au sort). */
    private fun answerUntilResult() {
        repeat(40) {
            // Stops once the result screen shows its restart button. The 40 passes bound the loop
            // if it never shows.
            if (has("🔁 Recommencer")) return
            // A pre-question step shows up to three options tagged ask-0 to ask-2, and every one
            // that is present gets clicked.
            if (tagged("ask-step")) (0..2).forEach { i -> if (tagged("ask-$i")) compose.onNodeWithTag("ask-$i").performClick() }
            else {
                // Correctness is not checked. Typed fields get "1" and choice questions get their
                // first option.
                if (tagged("answer-field")) type("1") else compose.onNodeWithTag("choice-0").performClick()
                tap("Valider")
                // The last question shows "Voir mon résultat"; earlier ones show "Continuer ➜".
                tap(if (has("Voir mon résultat")) "Voir mon résultat" else "Continuer ➜")
            }
            compose.waitForIdle()
        }
    }

    /**
     * Passes the dizaines quiz perfectly, forces its review to today, then passes it again. The
     * next delay moves from REVIEW_DAYS[0] to REVIEW_DAYS[1] and the stage reaches 1.
     */
    @Test
    fun lessonThenQuizSavesStarsAndSpacesTheReview() {
        start()
        tap("Lina"); tap("Leçons")
        tap("Les dizaines et les unités")
        assertTrue(has("Dans 47, le 4 compte les dizaines (40) et le 7 compte les unités (7) : 47 = 40 + 7."))
        tap("Je m'entraîne 💪")
        quizDizainesRight()
        var t = texts()
        assertTrue(t.toString(), "Parfait, Lina !" in t && "2 bonnes réponses du premier coup sur 2" in t)
        assertTrue(t.toString(), "🔁 Elle reviendra demain pour une petite révision." in t)
        val s = store()
        // Two right first-try answers out of two are worth 3 stars, the "Parfait" case.
        assertEquals(3, s.stars(lina, dizaines))
        // The due day is today's day number plus the first review interval.
        assertEquals(s.dayNumber() + REVIEW_DAYS[0], s.dueDay(lina, dizaines))
        // La leçon revient aujourd'hui (comme après le bilan Cap 6e) ; réussie, elle monte d'un palier.
        s.reviewNow(lina, dizaines)
        tap("Retour aux leçons")
        assertTrue(has("Révision rapide 🔁  6 questions"))
        tap("Je m'entraîne encore 💪")
        quizDizainesRight()
        t = texts()
        assertTrue(t.toString(), "🔁 Elle reviendra dans ${REVIEW_DAYS[1]} jours pour une petite révision." in t)
        // Read from a new Store after the second pass.
        assertEquals(1, store().stage(lina, dizaines))
    }

    @Test
    fun missedQuestionsComeBackThenRetry() {
        start()
        tap("Lina"); tap("Leçons"); tap("Les dizaines et les unités")
        tap("Je m'entraîne 💪")
        // 8 is wrong for 58, whose tens digit is 5, so the correction appears.
        tap("8"); tap("Valider")
        assertTrue(texts().toString(), has("La bonne réponse : 5"))
        tap("Continuer ➜")
        // 63 is wrong where 36 is expected, which makes two misses.
        type("63"); tap("Valider"); tap("Continuer ➜")
        // Les deux questions manquées reviennent une fois.
        assertTrue(texts().toString(), has("Question 3 sur 4 · on la reprend"))
        tap("5"); tap("Valider"); tap("Continuer ➜")
        type("36"); tap("Valider"); tap("Voir mon résultat")
        val t = texts()
        // Answers that are right only on the retry do not count, which gives 0 out of 2.
        assertTrue(t.toString(), "Tu as fini, c'est déjà bien !" in t && "0 bonnes réponses du premier coup sur 2" in t)
        assertTrue(t.toString(), "Revois la vidéo et la leçon, puis réessaie : tu vas y arriver." in t)
        // That result earns 1 star and logs both misses as errors.
        assertEquals(1, store().stars(lina, dizaines))
        assertEquals(2, store().errors(lina).size)
        tap("🔁 Recommencer")
        // Restarting brings back only the original 2 questions.
        assertTrue(texts().toString(), has("Question 1 sur 2"))
    }

    @Test
    fun cardOpensItsReviewQuiz() {
        start()
        tap("Lina"); tap("Leçons"); tap("Les dizaines et les unités")
        tap("Je m'entraîne 💪")
        quizDizainesRight()
        // Makes the card due now, so its review can be opened from the card.
        store().reviewNow(lina, dizaines)
        tap("Retour aux leçons"); back(); back()
        tap("Mes cartes")
        // One lesson passed owns one card out of five.
        assertTrue(texts().toString(), has("1 cartes sur 5"))
        tap("Les dizaines et les unités")
        assertTrue(texts().toString(), has("🥉 Carte bronze") && has("Réussis ses révisions pour la faire passer en argent 🥈."))
        tap("Réviser maintenant 🔁")
        assertTrue(texts().toString(), has("Révision · Les dizaines et les unités"))
        // Review questions are drawn at random, so answerUntilResult answers whatever comes.
        answerUntilResult()
        assertTrue(texts().toString(), has("Retour"))
        // Finishing the card's review marks the day's review mission.
        assertTrue(Mission.REVIEW in store().missionMarked(lina))
    }

    @Test
    fun errorsOfTheMissionAreRedone() {
        // Une erreur d'un jour précédent.
        store().addError(lina, dizaines, "Combien de dizaines dans 58 ?", "8", "5")
        start()
        tap("Lina")
        tap("Je reprends mes erreurs")
        assertTrue(texts().toString(), has("Question 1 sur 1") && has("Combien de dizaines dans 58 ?"))
        tap("5"); tap("Valider"); tap("Continuer ➜")
        assertTrue(texts().toString(), has("Erreurs reprises ! Bravo, Lina."))
        assertTrue(Mission.ERRORS in store().missionMarked(lina))
        assertTrue(Redo.todo(RuntimeEnvironment.getApplication(), store(), lina).isEmpty())
    }

    @Test
    fun discoveryAndItsQuiz() {
        start()
        tap("Lina"); tap("Découvrir")
        assertTrue(texts().toString(), has("Le vivant"))
        tap("Le cycle de l'eau")
        assertTrue(has("Le soleil chauffe la mer : l'eau s'évapore, forme des nuages, puis retombe en pluie et rejoint les rivières."))
        tap("Je m'entraîne 💪")
        tap("Le soleil"); tap("Valider")
        assertTrue(has("La chaleur du soleil."))
        tap("Voir mon résultat")
        assertTrue(texts().toString(), has("Parfait, Lina !"))
        // Une découverte ne revient pas en révision.
        assertFalse(texts().any { it.contains("reviendra") })
        // The discovery's stars are stored under its id "decouverte-eau".
        assertEquals(3, store().stars(lina, "decouverte-eau"))
    }

    @Test
    fun experimentNoteThenExplanation() {
        start()
        tap("Lina"); tap("Expériences")
        tap("Un nuage dans un verre")
        assertTrue(has("Pourquoi de la buée apparaît-elle sous l'assiette ?"))
        // The explanation stays hidden until the experiment is marked finished.
        assertFalse(has("📌  Pourquoi ?"))
        compose.onNodeWithTag("exp-note").performTextInput("De la buée sous l'assiette froide")
        compose.waitForIdle()
        tap("J'ai fini l'expérience ✓")
        assertTrue(texts().toString(), has("📌  Pourquoi ?") && has("📝 « De la buée sous l'assiette froide »"))
        // Exactly one experiment is saved for Lina.
        assertEquals(listOf("exp-nuage"), store().experiments(lina).map { it.id })
        back()
        // Back in the list, the finished experiment is shown as done.
        assertTrue(texts().toString(), has("✅ Faite"))
    }

    @Test
    fun languagesOfTheKidsLevel() {
        start()
        tap("Lina"); tap("Langues")
        var t = texts()
        // CE1 : l'anglais A1 et le portugais, pas l'anglais A2.
        assertTrue(t.toString(), "Anglais A1 et portugais" in t && "Colours" in t && "Les couleurs en portugais." in t)
        assertFalse(t.toString(), "At school" in t)
        tap("Les couleurs en portugais.")
        assertTrue(texts().toString(), has("vermelho") && has("rouge"))
        back()
        tap("Les couleurs en anglais. Écoute chaque mot, puis répète-le.")
        assertTrue(texts().toString(), has("yellow") && has("jaune"))
        tap("Je m'entraîne 💪")
        // D'abord : qu'est-ce qu'on te demande ? Puis la question.
        assertTrue(texts().toString(), has("Qu'est-ce qu'on te demande ?"))
        (0..2).forEach { i -> if (tagged("ask-$i")) compose.onNodeWithTag("ask-$i").performClick() }
        compose.waitForIdle()
        t = texts()
        // After the prompt the question itself is shown: the prompt text is gone and "Valider"
        // appears.
        assertTrue(t.toString(), "Valider" in t && "Qu'est-ce qu'on te demande ?" !in t)
    }

    /** L'ordre du dictionnaire lit « école » comme « ecole » : avant « fusée ». */
    @Test
    fun dictionaryOrderReadsAccentedLettersAsPlainOnes() {
        // The collator compares base letters before accents, so "école" sorts among the e-words,
        // ahead of "fusée".
        val dictionary = Collator.getInstance(Locale.FRENCH)
        // Seeds 0 to 199 make every draw reproducible.
        repeat(200) { seed ->
            val act = Gen.make("fr_alpha", Random(seed))!!
            // The answer index must point at the collator-smallest choice. The !! fails the test
            // if Gen.make returns null for "fr_alpha".
            assertEquals(act.choices.toString(), act.choices.minWith(dictionary), act.choices[act.answer])
        }
    }
}
