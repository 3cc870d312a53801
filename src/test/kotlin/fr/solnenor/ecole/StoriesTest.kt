/*
 * Robolectric tests of the story screens: reading aloud, the comprehension quiz with its stars and
 * mission step, serial episodes opened one per mission, and the kids' own adventures with their
 * audio. Each test launches MainActivity through open() with a sequence of taps, then uses shared
 * helpers. voiceReady fires the speech engine's ready callback by hand; tapPlayer finds the
 * player's icon buttons by their position before the previous-story button; toQuiz presses next
 * until the questions show. keyed puts the host online and waits for the tablet's key so media can
 * download. Results are checked on screen texts and on a Store over the application.
 */
package fr.solnenor.ecole

import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class StoriesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val lina = KIDS.first { it.id == "lina" }

    /** Le moteur de voix de l'hôte a fini de démarrer (Robolectric ne le signale pas de lui-même). */
    private fun voiceReady(): ShadowTextToSpeech {
        // Uses the last TextToSpeech created, so it must be called after the screen that speaks
        // has been opened.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Fired on the idle main thread, then the queue is drained so anything spoken on readiness
        // is recorded.
        compose.runOnIdle { tts.onInitListener.onInit(TextToSpeech.SUCCESS) }
        compose.waitForIdle()
        return tts
    }

    /** Les boutons à icône du lecteur, comptés à rebours depuis « ‹ Histoire précédente » : 1 suivant, 2 lecture. */
    private fun ComposeTestRule.tapPlayer(back: Int) {
        // Clickable nodes in tree order; the player's icon buttons come just before the
        // previous-story button.
        val nodes = onAllNodes(hasClickAction()).fetchSemanticsNodes()
        // −1 if no clickable node has that text, which makes the index below invalid and the tap
        // fail.
        val at = nodes.indexOfFirst { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { "Histoire précédente" in it.text }
        }
        // back = 2 takes the second clickable node before it (play), back = 1 the one just before
        // (next).
        onAllNodes(hasClickAction())[at - back].performClick()
        waitForIdle()
    }

    /** Touche [t] après l'avoir amené à l'écran dans la page qui défile (les questions). */
    private fun ComposeTestRule.press(t: String) {
        // onFirst picks the first match, so a text repeated higher on the page is the one tapped.
        onAllNodes(hasText(t)).onFirst().performScrollTo().performClick()
        waitForIdle()
    }

    /** « Suivant » jusqu'aux questions (au plus un passage par tape). */
    private fun toQuiz() {
        // At most 12 taps on next; it returns as soon as the quiz heading is on screen.
        repeat(12) {
            if ("As-tu bien compris ?" in compose.texts()) return
            compose.tapPlayer(1)
        }
        // Reached after 12 taps without the quiz; the message lists the screen texts.
        throw AssertionError(compose.texts().toString())
    }

    /** L'hôte en ligne, jusqu'à ce que la tablette ait sa clé du panneau. */
    private fun keyed(): android.content.Context {
        // Same application context that open() and Store use.
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        online()
        // Polls up to 20 seconds while running the main looper, until Sync.key is non-empty.
        wait("the tablet's key") { Sync.key(ctx).isNotEmpty() }
        return ctx
    }

    /**
     * Returns the activity controller so a test can pause, stop and destroy it before opening
     * another.
     */
    private fun open(vararg taps: String) = Robolectric.buildActivity(MainActivity::class.java).setup().also {
        taps.forEach { t -> compose.tap(t) }
    }

    @Test
    fun storyIsReadAloudThenItsQuizGivesStarsAndTheMissionStep() {
        open("Lina", "Histoires")
        // Both shelves of the stories screen are listed.
        assertTrue(compose.texts().toString(), "📖 À lire" in compose.texts() && "🌙 Pour dormir" in compose.texts())
        compose.tap("Le parapluie de Nina")
        assertTrue("Ce matin, Nina part à l'école avec son parapluie rouge à pois blancs." in compose.texts())
        val voice = voiceReady()
        // Play.
        compose.tapPlayer(2)
        // The voice reads the title, then each paragraph of the story with id lecture-ce1-1, in
        // order.
        assertEquals(listOf("Le parapluie de Nina") + Stories.all(ApplicationProvider.getApplicationContext())
            .first { it.id == "lecture-ce1-1" }.paragraphs, voice.spokenTextList)
        // Lue jusqu'au bout : « suivant » ouvre les questions.
        compose.tapPlayer(1)
        assertTrue(compose.texts().toString(), "As-tu bien compris ?" in compose.texts())
        // Each question is a type pick then an answer; the next taps follow the questions' order.
        compose.press("C'est écrit")
        compose.press("Rouge à pois blancs")
        compose.press("Suivant ➜")
        compose.press("En haut d'un arbre")
        compose.press("accroché en haut d'un arbre")
        assertTrue("Oui, c'est cette phrase." in compose.texts())
        compose.press("Suivant ➜")
        compose.press("Je dois deviner avec des indices")
        // A wrong answer first, so this question is not right on first try.
        compose.press("Elle a pris une douche")
        assertTrue("Relis : la réponse est dans cette phrase." in compose.texts())
        compose.press("Elle n'avait plus son parapluie sous la pluie")
        assertTrue("Bravo, tu l'as retrouvé en relisant !" in compose.texts())
        compose.press("Suivant ➜")
        // Only the first two questions were right first time: 2 of 3.
        assertTrue(compose.texts().toString(), "2 bonnes réponses du premier coup sur 3" in compose.texts())
        val store = Store(ApplicationProvider.getApplicationContext())
        // The quiz's stars are stored under the key story-<story id>: 2 here.
        assertEquals(2, store.stars(lina, "story-lecture-ce1-1"))
        // Finishing the quiz also marks the story step of the mission.
        assertTrue(Mission.STORY in store.missionMarked(lina))
        compose.press("Retour aux histoires")
        assertTrue(compose.texts().toString(), "Le parapluie de Nina" in compose.texts() && "🌙 Pour dormir" in compose.texts())
    }

    @Test
    fun quizQuestionsAreReadAutomaticallyOnlyForYoungLevels() {
        val first = open("Lina", "Histoires", "Le parapluie de Nina")
        toQuiz()
        // Lina's first question is spoken, and the spoken text contains demande.
        assertTrue(voiceReady().lastSpokenText.orEmpty().contains("demande"))
        // The first activity is torn down so the second launch's engine becomes the last instance.
        first.pause().stop().destroy()

        open("Tom", "Histoires", "Le gardien du phare")
        toQuiz()
        assertTrue(compose.texts().toString(), "Combien de marches Malo monte-t-il chaque soir ?" in compose.texts())
        // Tom's level: nothing has been spoken.
        assertEquals(null, voiceReady().lastSpokenText)
    }

    @Test
    fun serialEpisodesOpenOneMissionAfterAnother() {
        // The coach and lesson steps are marked beforehand, so reading an episode completes the
        // mission.
        val store = Store(ApplicationProvider.getApplicationContext())
        store.markMission(lina, Mission.COACH); store.markMission(lina, Mission.LESSON)
        open("Lina")
        // La couverture du premier épisode, en tête, vient du serveur des médias.
        val ctx = keyed()
        compose.tap("Le feuilleton")
        // Waits until the first episode's cover is cached.
        wait("the cover") { StoryCache.has(ctx, "serie-lina-01_c.webp") }
        assertTrue(compose.texts().toString(), "Zoé et le pinceau magique" in compose.texts() &&
            "Épisode 1 sur 3 ouvert. Finis ta mission du jour pour ouvrir le suivant !" in compose.texts())
        // Episode 2 stays locked until the mission is done.
        assertFalse("Le chat qui voulait voler" in compose.texts())
        compose.tap("Le pinceau dans le grenier")
        toQuiz()
        compose.press("C'est écrit")
        compose.press("Dans le grenier")
        compose.press("Suivant ➜")
        compose.press("Je dois deviner avec des indices")
        compose.press("Elle veut garder son secret")
        compose.press("Suivant ➜")
        compose.press("Retour aux histoires")
        // L'épisode lu finit la mission du jour : le suivant s'ouvre.
        assertTrue(compose.texts().toString(), "Le chat qui voulait voler" in compose.texts() && "🆕" in compose.texts() && "✅" in compose.texts())
        // Only one more episode opens per mission: episode 3 stays hidden.
        assertFalse("L'échelle arc-en-ciel" in compose.texts())
        compose.tap("Le chat qui voulait voler")
        assertTrue("Le chat de Zoé regarde les oiseaux en miaulant. Il aimerait tant voler !" in compose.texts())
    }

    @Test
    fun heroesTileListsTheKidsOwnAdventuresWithTheirRecording() {
        // Le lecteur de l'hôte ne décode rien : il prend chaque fichier pour 15 s de son.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(15_000, 0) }
        val players = mutableListOf<MediaPlayer>()
        // Records each MediaPlayer the app creates, so the last one can be checked.
        ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
        open("Tom", "Les aventures d'Oscar")
        val shown = compose.texts()
        assertTrue(shown.toString(), "Oscar et la carte du trésor" in shown && "Oscar et le match sous la pluie" in shown)
        // Another kid's adventure is absent from Tom's list.
        assertFalse("Zoé et le chaton perdu" in shown)
        // L'écoute vient du serveur des médias (la tablette en ligne a sa clé), puis le lecteur la lit.
        val ctx = keyed()
        compose.tap("Oscar et le match sous la pluie")
        // Waits until the episode's audio is cached.
        wait("the audio") { StoryCache.has(ctx, "heros-tom-2.ogg") }
        compose.waitForIdle()
        assertTrue("Le samedi du grand match, il pleut si fort que le terrain ressemble à une mare." in compose.texts())
        compose.tapPlayer(2)
        // Play starts the player created last.
        assertTrue(players.last().isPlaying)
    }
}
