package fr.solnenor.ecole

import android.graphics.BitmapFactory
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** L'atelier de Lina : dessin libre, coloriage, leçon de dessin, « Mes dessins ». */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class ArtTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val lina = KIDS.first { it.id == "lina" }
    private val red = ART_COLORS[1]
    private fun store() = Store(RuntimeEnvironment.getApplication())
    private fun start() { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private fun has(t: String) = compose.onAllNodes(hasText(t), true).fetchSemanticsNodes().isNotEmpty()
    private fun texts(): List<String> = compose.onAllNodes(isRoot(), true).fetchSemanticsNodes().flatMap { r ->
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        r.all().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { x -> x.text } }
    }
    private fun tag(t: String) { compose.onNodeWithTag(t).performClick(); compose.waitForIdle() }
    private fun back() { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Retour")).onFirst().performClick(); compose.waitForIdle() }

    /** Un trait du doigt sur la toile, de [from] à [to] en fractions de la feuille. */
    private fun stroke(from: Offset, to: Offset) {
        compose.onNodeWithTag("art-canvas").performTouchInput {
            swipe(Offset(width * from.x, height * from.y), Offset(width * to.x, height * to.y), 400)
        }
        compose.waitForIdle()
    }

    /** La couleur d'un point de l'image rangée, en fractions de la feuille. */
    private fun pixel(file: String, x: Float, y: Float): Int {
        val b = BitmapFactory.decodeFile(file)
        return b.getPixel((b.width * x).toInt(), (b.height * y).toInt())
    }

    private fun near(a: Int, b: Int) = listOf(16, 8, 0).all { s -> Math.abs((a shr s and 255) - (b shr s and 255)) < 24 }

    @Test
    fun freeDrawingIsSavedReopenedAndShownInTheGallery() {
        start()
        compose.tap("Lina"); compose.tap("Atelier"); compose.tap("Dessiner librement")
        stroke(Offset(.2f, .5f), Offset(.8f, .5f))
        compose.tap("J'ai fini ✓")
        assertTrue(texts().toString(), has("Rangé dans « Mes dessins » 🎉"))
        val first = store().drawings(lina).single()
        assertEquals("Dessin libre", first.title)
        assertTrue(near(pixel(first.file, .5f, .5f), red))
        assertTrue(near(pixel(first.file, .5f, .2f), ART_PAPERS[0]))
        back()
        compose.tap("🖼️ Mes dessins")
        assertTrue(texts().toString(), has("Dessin libre"))
        compose.tap("Dessin libre")
        compose.tap("✏️ Continuer ce dessin")
        // Rouvert : le trait d'avant est sur la feuille ; un second s'ajoute et le même dessin est remplacé.
        stroke(Offset(.5f, .2f), Offset(.5f, .8f))
        compose.tap("J'ai fini ✓")
        val again = store().drawings(lina).single()
        assertEquals(first.file, again.file)
        assertTrue(near(pixel(again.file, .3f, .5f), red) && near(pixel(again.file, .5f, .25f), red))
        back()
        assertTrue(texts().toString(), has("Mes dessins") && has("Dessin libre"))
    }

    @Test
    fun colouringPageFillStopsAtItsLines() {
        start()
        compose.tap("Lina"); compose.tap("Atelier")
        compose.tap("Ville")
        assertTrue(!has("Le soleil") && has("La maison"))
        compose.tap("Tout"); compose.tap("Le soleil")
        assertTrue(texts().toString(), has("Le soleil") && has("🎯 Dedans"))
        tag("tool-FILL")
        tag("color-" + Integer.toHexString(ART_COLORS[19]))
        compose.onNodeWithTag("art-canvas").performTouchInput { click(center) }
        compose.waitForIdle()
        compose.tap("J'ai fini ✓")
        val d = store().drawings(lina).single()
        assertEquals("page", JSONObject(d.meta).getString("mode"))
        assertTrue(Integer.toHexString(pixel(d.file, .5f, .5f)) + " " + Integer.toHexString(pixel(d.file, .5f, .2f)), near(pixel(d.file, .5f, .5f), ART_COLORS[19]))
        assertTrue(near(pixel(d.file, .05f, .05f), ART_PAPERS[0]))
        back()
        // La planche commencée se reprend.
        assertTrue(texts().toString(), has("✏️ Reprendre"))
    }

    @Test
    fun drawingLessonGoesStepByStepThenColours() {
        start()
        compose.tap("Lina"); compose.tap("Atelier"); compose.tap("Le chat")
        assertTrue(texts().toString(), has("Étape 1 / 3 : Dessine un grand rond pour la tête"))
        stroke(Offset(.4f, .4f), Offset(.6f, .6f))
        compose.tap("Suivant ▶"); compose.tap("Suivant ▶")
        assertTrue(texts().toString(), has("Étape 3 / 3 : Dessine les deux yeux"))
        compose.tap("Fini ✓")
        assertTrue(texts().toString(), has("Colorie ton dessin ! 🎨"))
        compose.tap("J'ai fini ✓")
        val d = store().drawings(lina).single()
        assertEquals(4, JSONObject(d.meta).getInt("step"))
        back()
        compose.tap("✏️ Reprendre")
        assertTrue(texts().toString(), has("Colorie ton dessin ! 🎨"))
    }
}
