/*
 * Asks the assistant a question from inside a lesson, then checks the exact answer text and the
 * number of questions left for the day. The parent area is then used to turn the button off for
 * the kid, and a check confirms the lesson no longer offers it. Before each test, VideoCache, Cine
 * and Content are reset, so no state carries over from another test. The test waits until Sync
 * reports "ok" and a tablet identity exists before asking, so the question can reach the panel.
 */
package fr.solnenor.ecole

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** La question à l'assistant depuis une leçon, et le bouton que le parent coupe. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class AskTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    private val lina = KIDS.first { it.id == "lina" }

    @Before fun fresh() { VideoCache.resetForTest(); Cine.resetForTest(); Content.reset() }

    private fun tagged(tag: String) = compose.onAllNodes(hasTestTag(tag), true).fetchSemanticsNodes().isNotEmpty()

    private fun openLesson() {
        compose.tap("Lina"); compose.tap("Leçons"); compose.tap("Les dizaines et les unités")
        compose.waitForIdle()
        // The scroll throws when no "ask-open" node exists, as after the parent turns the button
        // off; runCatching lets openLesson serve both cases.
        runCatching { compose.onAllNodes(hasTestTag("ask-open")).onFirst().performScrollTo() }
    }

    @Test
    fun aQuestionFromALessonGetsTheAnswerThenTheParentTurnsTheButtonOff() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // La tablette a son identité auprès du panneau (premier rapport).
        wait("state ok") { Sync.state(ctx) == "ok" && Sync.tablet(ctx).isNotEmpty() }
        openLesson()
        compose.click("ask-open")
        compose.type("ask-field", "Dans 47, que compte le 4 ?")
        compose.click("ask-send")
        wait("the answer") { tagged("ask-answer-0") }
        val t = compose.onNodeWithTag("ask-answer-0", true).fetchSemanticsNode()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString { it.text }
        // The answer is compared word for word, including the lesson name prefixed to it.
        assertEquals("Dans la leçon « Les dizaines et les unités » : Dans 47, le 4 compte les dizaines (40) et le 7 compte les unités (7) : 47 = 40 + 7.", t)
        // Le panneau en permet 5 par jour, sous le plafond de Lina (10).
        assertTrue(compose.onAllNodes(hasText("Encore 4 questions aujourd'hui."), true).fetchSemanticsNodes().isNotEmpty())
        compose.click("ask-close")
        // Le parent coupe le bouton pour Lina.
        repeat(3) { a.onBackPressedDispatcher.onBackPressed(); compose.waitForIdle() }
        compose.tap("Espace parent")
        // The parent gate asks for a product of two single digits; both digits are read from the
        // screen and the product is typed, so "Combien font 6 × 7 ?" gets 42.
        val q = compose.texts().firstNotNullOf { Regex("Combien font (\\d) × (\\d) \\?").find(it) }
        compose.type("parent-check", (q.groupValues[1].toInt() * q.groupValues[2].toInt()).toString())
        compose.tap("${lina.emoji} ${lina.name}")
        compose.click("ask-on-lina")
        // A fresh Store reads the setting back, showing that the switch was saved and not only
        // shown.
        assertFalse(Store(ctx).askOn(lina))
        a.onBackPressedDispatcher.onBackPressed(); compose.waitForIdle()
        openLesson()
        // The lesson screen is open (its practice button is there), yet no "ask-open" node exists.
        assertTrue(compose.texts().toString(), "Je m'entraîne 💪" in compose.texts())
        assertFalse(tagged("ask-open"))
    }
}
