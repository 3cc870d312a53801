/*
 * Plays the daily five-question challenge from the home card, answering each multiple-choice
 * question correctly. solve() computes the expected number from the question text, and the test
 * clicks the option whose text matches. It then checks the success text, the score and
 * Store.defiOk. Last, it checks that the home card shows the challenge as done.
 */
package fr.solnenor.ecole

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Le défi du jour, depuis la carte de l'accueil jusqu'au résultat gardé. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class DefiTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Joins all Text values of the tagged node with no separator, giving "" when the node has no
     * text.
     */
    private fun text(tag: String) = compose.onNodeWithTag(tag).fetchSemanticsNode()
        .config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString("") { it.text }

    /** Ce que l'enfant calcule de tête, pour chaque forme de calcul du défi. */
    private fun solve(q: String): Int {
        val n = Regex("\\d+").findAll(q).map { it.value.toInt() }.toList()
        // The order of the cases matters: "+ ?" must be tested before "+". For example, "12 + ? =
        // 20" gives the numbers [12, 20] and the answer 8, while "12 + 8" gives 20. Any other
        // form, a division, returns n[0] / n[1].
        return when {
            q.startsWith("Le double") -> n[0] * 2
            q.startsWith("La moitié") -> n[0] / 2
            "+ ?" in q -> n[1] - n[0]
            "+" in q -> n[0] + n[1]
            "−" in q -> n[0] - n[1]
            "×" in q -> n[0] * n[1]
            else -> n[0] / n[1]
        }
    }

    @Test fun lina_reussit_son_defi_et_la_carte_le_garde() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.tap("Lina")
        compose.tap("⚡ Mon défi du jour")
        repeat(5) { k ->
            compose.waitForIdle()
            assertEquals("Calcul ${k + 1} sur 5", text("defi-step"))
            val want = solve(text("defi-question")).toString()
            // Looks through the three options, 0 to 2, for the expected answer, and fails with the
            // question and all option texts if none matches.
            val i = (0..2).firstOrNull { text("defi-opt-$it") == want }
                ?: error("${text("defi-question")} : $want pas dans ${(0..2).map { text("defi-opt-$it") }}")
            // The click targets the unmerged node carrying the option's tag.
            compose.onNodeWithTag("defi-opt-$i", true).performClick()
        }
        compose.waitForIdle()
        assertEquals("Défi réussi ! 🎉", text("defi-result"))
        assertTrue(compose.texts().contains("5 bonnes réponses sur 5."))
        val lina = KIDS.first { it.id == "lina" }
        // A fresh Store confirms that the success was saved.
        assertTrue(Store(RuntimeEnvironment.getApplication()).defiOk(lina))
        compose.tap("Retour")
        assertTrue(compose.onAllNodes(hasText("Défi du jour réussi ✓"), true).fetchSemanticsNodes().isNotEmpty())
    }
}
