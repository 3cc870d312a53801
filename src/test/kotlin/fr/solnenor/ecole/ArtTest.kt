/*
 * Drives the drawing workshop through its UI, then checks the result two ways: through the Store,
 * and by decoding the saved image file pixel by pixel. GraphicsMode NATIVE makes Robolectric draw
 * real bitmaps, so colours laid down by swipes can be compared with ART_COLORS and ART_PAPERS.
 * Strokes, clicks and pixel reads are all given as fractions of the sheet, so the checks hold
 * whatever size the canvas gets. Each helper that acts waits for idle afterwards, so the next read
 * sees the settled screen and the saved file.
 */
package fr.solnenor.ecole

import android.graphics.BitmapFactory
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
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

/** L'atelier de Lina : dessin libre, coloriage, leçon de dessin, « Mes dessins » ; l'album d'autocollants. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class ArtTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val lina = KIDS.first { it.id == "lina" }
    /**
     * The first stroke of a test is drawn without choosing a colour, and the pixel checks expect
     * it in this colour.
     */
    private val red = ART_COLORS[1]
    /**
     * Built anew on each call, so every read comes after the UI steps that preceded it.
     */
    private fun store() = Store(RuntimeEnvironment.getApplication())
    private fun start() { Robolectric.buildActivity(MainActivity::class.java).setup() }
    /**
     * The second argument searches the unmerged tree, so text inside merged nodes such as buttons
     * is also found.
     */
    private fun has(t: String) = compose.onAllNodes(hasText(t), true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Gathers every Text value under every root, walking each tree recursively; it is only used as
     * the failure message of assertions.
     */
    private fun texts(): List<String> = compose.onAllNodes(isRoot(), true).fetchSemanticsNodes().flatMap { r ->
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        r.all().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { x -> x.text } }
    }
    private fun tag(t: String) { compose.onNodeWithTag(t).performClick(); compose.waitForIdle() }
    /**
     * Takes the first node described "Retour", so the click works even if more than one such node
     * exists.
     */
    private fun back() { compose.onAllNodes(hasContentDescription("Retour")).onFirst().performClick(); compose.waitForIdle() }

    /** Un trait du doigt sur la toile, de [from] à [to] en fractions de la feuille. */
    private fun stroke(from: Offset, to: Offset) {
        compose.onNodeWithTag("art-canvas").performTouchInput {
            // Fractions are scaled by the node's size: on a 1000×600 px canvas, (.2, .5) to (.8,
            // .5) swipes from (200, 300) to (800, 300) over 400 ms.
            swipe(Offset(width * from.x, height * from.y), Offset(width * to.x, height * to.y), 400)
        }
        compose.waitForIdle()
    }

    /** La couleur d'un point de l'image rangée, en fractions de la feuille. */
    private fun pixel(file: String, x: Float, y: Float): Int {
        val b = BitmapFactory.decodeFile(file)
        // On an 800×600 image, x = .5 and y = .2 reads pixel (400, 120).
        return b.getPixel((b.width * x).toInt(), (b.height * y).toInt())
    }

    /**
     * Compares the red, green and blue bytes (shifts 16, 8 and 0) and ignores alpha; each must
     * differ by less than 24. For example, 0xFF0000 against 0xEE1010 differs by 17, 16 and 16, so
     * the two count as near.
     */
    private fun near(a: Int, b: Int) = listOf(16, 8, 0).all { s -> Math.abs((a shr s and 255) - (b shr s and 255)) < 24 }

    @Test
    fun freeDrawingIsSavedReopenedAndShownInTheGallery() {
        start()
        compose.tap("Lina"); compose.tap("Atelier"); compose.tap("Dessiner librement")
        stroke(Offset(.2f, .5f), Offset(.8f, .5f))
        compose.tap("J'ai fini ✓")
        assertTrue(texts().toString(), has("Rangé dans « Mes dessins » 🎉"))
        // single() fails on zero or on several drawings, so this also checks that one finish saves
        // exactly one drawing.
        val first = store().drawings(lina).single()
        assertEquals("Dessin libre", first.title)
        assertTrue(near(pixel(first.file, .5f, .5f), red))
        // The first stroke ran across mid-height, so the centre is expected in red and a point
        // above the stroke is still bare paper.
        assertTrue(near(pixel(first.file, .5f, .2f), ART_PAPERS[0]))
        back()
        compose.tap("🖼️ Mes dessins")
        assertTrue(texts().toString(), has("Dessin libre"))
        compose.tap("Dessin libre")
        compose.tap("✏️ Continuer ce dessin")
        // Rouvert : le trait d'avant est sur la feuille ; deux autres s'ajoutent, le dernier est annulé,
        // et le même dessin est remplacé.
        stroke(Offset(.5f, .2f), Offset(.5f, .4f))
        // The vertical stroke just above is kept; this horizontal stroke at .8 is the one that the
        // Annuler click below removes.
        stroke(Offset(.2f, .8f), Offset(.8f, .8f))
        compose.onNodeWithContentDescription("Annuler").performClick(); compose.waitForIdle()
        compose.tap("J'ai fini ✓")
        val again = store().drawings(lina).single()
        // Getting the same file path back, with still a single entry, shows that finishing a
        // reopened drawing replaces it rather than adding a new one.
        assertEquals(first.file, again.file)
        // (.3, .5) lies on the first stroke, and (.5, .3) lies on the vertical stroke added after
        // reopening.
        assertTrue(near(pixel(again.file, .3f, .5f), red) && near(pixel(again.file, .5f, .3f), red))
        // (.5, .8) lies on the undone stroke, so it must show paper.
        assertTrue(near(pixel(again.file, .5f, .8f), ART_PAPERS[0]))
        back()
        assertTrue(texts().toString(), has("Mes dessins") && has("Dessin libre"))
    }

    @Test
    fun colouringPageKeepsPaintBetweenItsLines() {
        start()
        compose.tap("Lina"); compose.tap("Atelier")
        compose.tap("Ville")
        // The "Ville" filter hides "Le soleil" and keeps "La maison"; "Tout" below clears the
        // filter again.
        assertTrue(!has("Le soleil") && has("La maison"))
        compose.tap("Tout"); compose.tap("Le soleil")
        assertTrue(texts().toString(), has("Le soleil") && has("🎯 Dedans"))
        // « Dedans » est mis d'office : le trait qui sort du rond s'arrête à son bord.
        stroke(Offset(.5f, .5f), Offset(.95f, .5f))
        // Le pot remplit la zone touchée jusqu'au trait du coloriage.
        tag("tool-FILL")
        // Colour tags are "color-" plus the lowercase hex of the ARGB int; for example, opaque
        // 0xFF112233 gives "color-ff112233".
        tag("color-" + Integer.toHexString(ART_COLORS[19]))
        compose.onNodeWithTag("art-canvas").performTouchInput { click(Offset(width * .45f, height * .35f)) }
        compose.waitForIdle()
        compose.tap("J'ai fini ✓")
        val d = store().drawings(lina).single()
        // meta is a JSON string; its "mode" field reads "page" for a colouring page.
        assertEquals("page", JSONObject(d.meta).getString("mode"))
        // On the stroke, (.6, .5) is inside the circle and painted, while (.9, .5) is past its
        // edge and stays paper. (.45, .35) holds the fill colour, and the corner (.05, .05) lies
        // outside the filled zone.
        assertTrue(near(pixel(d.file, .6f, .5f), red))
        assertTrue(near(pixel(d.file, .9f, .5f), ART_PAPERS[0]))
        assertTrue(near(pixel(d.file, .45f, .35f), ART_COLORS[19]))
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
        // After a three-step lesson the saved step is 4, one past the last step; this is the
        // colouring stage that "Reprendre" reopens below.
        assertEquals(4, JSONObject(d.meta).getInt("step"))
        back()
        compose.tap("✏️ Reprendre")
        assertTrue(texts().toString(), has("Colorie ton dessin ! 🎨"))
    }

    @Test
    fun openingAPackSticksThreeNewStickers() {
        // Une pochette gagnée (match, palier du monde, défi d'équipe…).
        store().addFreePacks(lina, 1)
        start()
        compose.tap("Lina"); compose.tap("Boutique"); compose.tap("📒 Mon album")
        assertTrue(texts().toString(), has("Mon album : 0 / 9") && has("🎁 1 pochette offerte à ouvrir"))
        compose.tap("Ouvrir ma pochette 🎁")
        val got = store().stickers(lina)
        assertEquals(3, got.size)
        assertEquals(0, store().freePacks(lina))
        assertTrue(texts().toString(), has("Ta pochette 🎁") && got.all { compose.onAllNodes(hasTestTag("got-$it"), true).fetchSemanticsNodes().isNotEmpty() })
        compose.tap("Coller dans mon album")
        assertTrue(texts().toString(), has("Mon album : 3 / 9") && has("Pas de pochette pour l'instant"))
        // La page ouverte montre ses stickers gagnés ; les nouveautés sont vues.
        val page = got.first().substringBeforeLast('-')
        compose.onNodeWithTag("page-$page").performClick(); compose.waitForIdle()
        val mine = got.filter { it.startsWith("$page-") }
        // The expected page total is 5 for "animaux" and 4 for any other page.
        assertTrue(texts().toString(), texts().any { it.endsWith(" : ${mine.size} / ${if (page == "animaux") 5 else 4}") })
        assertTrue(mine.all { compose.onAllNodes(hasContentDescription(it), true).fetchSemanticsNodes().isNotEmpty() })
        // Opening the page leaves no sticker marked as new.
        assertTrue(store().newStickers(lina).isEmpty())
    }
}
