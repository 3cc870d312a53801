/*
 * Starts MainActivity under Robolectric on a landscape 1280×800 dp screen and walks from the
 * profile list into one kid's home screen. It first checks that both profiles are listed, then
 * that picking one greets that kid by name and leaves the other profile off the screen. Finally,
 * it checks each tile label in the "home-grid" container.
 */
package fr.solnenor.ecole

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun profilesThenKidHome() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val first = compose.texts()
        assertTrue(first.toString(), "Tom" in first && "Lina" in first)
        compose.tap("Lina")
        assertTrue(compose.texts().toString(), "Bonjour Lina !" in compose.texts() && "Tom" !in compose.texts())
        // Les tuiles, rangées par famille, sous la mission.
        for (t in listOf("Apprendre", "Leçons", "Jouer", "Logique", "Créer", "Atelier")) {
            // The tile is scrolled to before it is checked, because a tile outside the grid's
            // viewport does not count as displayed.
            compose.onNodeWithTag("home-grid").performScrollToNode(hasText(t))
            compose.onNodeWithText(t).assertIsDisplayed()
        }
    }
}
