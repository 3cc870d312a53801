/*
 * Plays each logic game and the coding game from Lina's home until it is won, under Robolectric on
 * a landscape screen, then checks the wins, levels, best scores and stars that Store recorded.
 * Before every test, the parent setting that keeps games behind the daily mission is switched off
 * for every kid. Helpers find touchable cells as clickable nodes with no semantics Role, press
 * them again by semantics id, or touch board nodes at positions computed from the node's size.
 * Several tests solve the puzzle themselves from what the screen shows: memory pairs, sudoku by
 * backtracking, repeating sequences.
 */
package fr.solnenor.ecole

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import kotlin.math.min

/** Les jeux de logique et le code, joués jusqu'à la victoire depuis l'accueil de Lina. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class LogicTest {
    /**
     * The rule has no activity of its own; open() launches the one it queries.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Le réglage parent « jeux après la mission » éteint : les jeux s'ouvrent sans la mission. */
    @Before
    fun gamesFree() = KIDS.forEach { Store(RuntimeEnvironment.getApplication()).setGamesAfterMission(it, false) }

    private val lina = KIDS.first { it.name == "Lina" }
    /**
     * Assigned in open(), and read only after open() has run.
     */
    private lateinit var store: Store

    /** MainActivity → Lina → la tuile d'accueil [tile], puis les textes [then]. */
    private fun open(tile: String, vararg then: String) {
        // The Store is built on the launched activity.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        store = Store(activity)
        compose.tap("Lina")
        compose.tap(tile)
        then.forEach { compose.tap(it) }
    }

    /**
     * When the assertion fails, its message lists every text on screen.
     */
    private fun shown(t: String) = assertTrue(compose.texts().toString(), t in compose.texts())

    /** Les cases touchables sans rôle (cartes, cases de grille), dans l'ordre de l'écran. */
    private fun cells(): List<SemanticsNode> =
        compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().filter { it.config.getOrNull(SemanticsProperties.Role) == null }

    /**
     * Joins all Text values of the node with ", ".
     */
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }

    private fun press(n: SemanticsNode) {
        // Finds the node again by the id captured when it was fetched, so a node from an earlier
        // cells() call can be clicked.
        compose.onAllNodes(SemanticsMatcher("node ${n.id}") { it.id == n.id }).onFirst().performClick()
        compose.waitForIdle()
    }

    /** Touche le bouton (et non une case de même texte) marqué [t]. */
    private fun button(t: String) {
        // Requiring Role.Button avoids a grid cell or card showing the same symbol.
        compose.onAllNodes(hasText(t) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).onFirst().performClick()
        compose.waitForIdle()
    }

    @Test
    fun memoryFoundAllPairs() {
        open("Logique", "Mémoire")
        // seen maps a cell index to the face revealed there; found holds the indices already
        // matched.
        val seen = mutableMapOf<Int, String>()
        val found = mutableSetOf<Int>()
        // Presses the card, then reads its text after recomposition and records it.
        fun flip(i: Int): String { press(cells()[i]); return cells()[i].text().also { seen[i] = it } }
        var turns = 0
        // Ends on any "Bravo" text, or after 20 turns, since turns++ counts on each check.
        while (compose.texts().none { it.startsWith("Bravo") } && turns++ < 20) {
            val n = cells().size
            // A known pair is two seen, unmatched indices that showed the same face.
            val pair = seen.keys.filter { it !in found }.groupBy { seen[it] }.values.firstOrNull { it.size == 2 }
            // With no known pair, flips the first unseen card, then its remembered twin if there
            // is one, else the next unseen card.
            val (a, b) = if (pair != null) pair[0] to pair[1] else {
                val a = (0 until n).first { it !in seen }
                val s = flip(a)
                // a is already in seen at this point, so the fallback picks a different card.
                a to (seen.keys.firstOrNull { it != a && it !in found && seen[it] == s } ?: (0 until n).first { it !in seen })
            }
            // With a known pair, the first card is flipped here without being recorded again.
            if (pair != null) press(cells()[a])
            val sb = flip(b)
            // Only a matching second card adds both cards to found. Otherwise both faces stay
            // remembered for later turns.
            if (sb == seen[a]) found += listOf(a, b)
            // Lets the delay before cards turn back pass before the next turn.
            compose.mainClock.advanceTimeBy(1000)
            compose.waitForIdle()
        }
        assertTrue(compose.texts().toString(), compose.texts().any { it.startsWith("Bravo, tout est trouvé") })
        assertEquals(1, store.wins(lina, "memory"))
        assertTrue(store.earnedToday(lina) > 0)
        shown("Nouvelle partie ➜")
    }

    @Test
    fun sudokuFilledWins() {
        open("Logique", "Sudoku")
        val grid = cells()
        // 16 cells means a 4×4 fruit grid; anything else is treated as a 6×6 digit grid.
        val n = if (grid.size == 16) 4 else 6
        val syms = if (n == 4) listOf("🍎", "🍌", "🍇", "🍓") else (1..n).map { "$it" }
        // Empty cells become -1 because their text is not one of syms.
        val v = grid.map { syms.indexOf(it.text()) }.toIntArray()
        // Box shape: 2×2 for 4×4, and 2 rows by 3 columns for 6×6.
        val (br, bc) = if (n == 4) 2 to 2 else 2 to 3
        // x fits cell i when no other cell in the same row, column or box holds x. For n = 6 and i
        // = 14 that is row 2, column 2, box (1, 0).
        fun ok(i: Int, x: Int): Boolean = (0 until n * n).none { j ->
            j != i && v[j] == x && (j / n == i / n || j % n == i % n || (j / n / br == i / n / br && j % n / bc == i % n / bc))
        }
        // Backtracks in cell order. Given cells are skipped, each value is tried, and a cell is
        // reset to -1 when the rest fails.
        fun solve(i: Int): Boolean = when {
            i == n * n -> true
            v[i] >= 0 -> solve(i + 1)
            else -> (0 until n).any { x -> ok(i, x) && run { v[i] = x; solve(i + 1) || run { v[i] = -1; false } } }
        }
        // The empty indices are captured before solve fills v.
        val empty = grid.indices.filter { v[it] < 0 }
        assertTrue(solve(0))
        // Selects each empty cell, then presses the button with its solved symbol.
        for (i in empty) { press(cells()[i]); button(syms[v[i]]) }
        shown("Bravo ! Nouvelle grille ➜")
        assertEquals(1, store.wins(lina, "sudoku"))
    }

    @Test
    fun sequencesFiveRight() {
        open("Logique", "Suites logiques")
        repeat(5) {
            val t = compose.texts()
            // The items sit between the listen button's text and the "?" placeholder; the ","
            // separators are dropped.
            val items = t.subList(t.indexOf("🔊 Écouter la consigne") + 1, t.indexOf("?")).filter { it != "," }
            // La suite se répète : la réponse est l'élément d'une période plus tôt.
            val p = (1 until items.size).first { p -> (0 until items.size - p).all { items[it] == items[it + p] } }
            // The next item is items[size - p]. In the example that is items[5], which is C.
            button(items[items.size - p])
            compose.tap("Suivant ➜")
        }
        shown("5 sur 5")
        shown("Bravo, ton cerveau chauffe !")
        assertEquals(1, store.wins(lina, "suite"))
    }

    /** Touche la case (r, c) d'un plateau de [cols] colonnes dessiné dans le nœud [tag]. */
    private fun tapCell(tag: String, cols: Int, r: Int, c: Int) {
        // Cells are taken as squares of width / cols, and the touch lands on the cell centre. A
        // 400 px width with 4 columns puts (2, 3) at (350, 250).
        compose.onNodeWithTag(tag).performTouchInput {
            val cell = width.toFloat() / cols
            click(Offset((c + 0.5f) * cell, (r + 0.5f) * cell))
        }
        compose.waitForIdle()
    }

    @Test
    fun bridgesToTheLighthouse() {
        open("Logique", "Le pont des chiffres")
        shown("Va du drapeau au phare avec un total de 7.")
        // Le phare n'est pas relié au drapeau ; par le bas, le total dépasse.
        tapCell("pont-board", 4, 2, 3)
        shown("Pas de pont entre ces deux îles : elles doivent être sur la même ligne ou la même colonne, sans île entre elles.")
        // Going through (2, 0) then (2, 3) goes over the target total.
        tapCell("pont-board", 4, 2, 0)
        tapCell("pont-board", 4, 2, 3)
        shown("Le total dépasse 7.")
        // Undo removes the last bridge and brings the total back to 1 out of 7.
        compose.tap("↺ Annuler")
        shown("1 sur 7")
        // The route through (0, 3) reaches the lighthouse with exactly 7.
        tapCell("pont-board", 4, 0, 3)
        tapCell("pont-board", 4, 2, 3)
        shown("Bravo, tu es arrivé au phare avec 7 ! 🎉")
        // Winning level 1 sets the saved level to 2.
        assertEquals(2, store.logicLevel(lina, "pont"))
        assertEquals(1, store.wins(lina, "pont"))
        compose.tap("Niveau suivant ➜")
        shown("Le pont des chiffres · niveau 2")
    }

    /** Lance la boule (r, c) du plateau 7 × 8 d'une case dans le sens (dr, dc). */
    private fun launch(r: Int, c: Int, dr: Int, dc: Int) {
        // Drags one cell width from the ball's centre in the direction (dc, dr). The cell size
        // comes from 7 columns across the node.
        compose.onNodeWithTag("pousse-board").performTouchInput {
            val cell = width / 7f
            down(Offset((c + 0.5f) * cell, (r + 0.5f) * cell))
            moveBy(Offset(dc * cell, dr * cell))
            up()
        }
        compose.waitForIdle()
    }

    private fun icon(cd: String) {
        compose.onAllNodes(hasContentDescription(cd)).onFirst().performClick()
        compose.waitForIdle()
    }

    @Test
    fun pushBallsOneLeft() {
        open("Logique", "Pousse-boules")
        // Level 1 is won with a single push to the right.
        launch(3, 1, 0, 1)
        shown("Bravo, il ne reste qu'une boule ! 🎉")
        assertEquals(2, store.pousseLevel(lina))
        compose.tap("Niveau suivant ➜")
        shown("Pousse-boules · niveau 2")
        // Un coup qui bloque tout : Annuler le reprend.
        launch(1, 2, 1, 0)
        shown("Plus aucun coup possible. Annule un coup ou recommence.")
        icon("Annuler le dernier coup")
        // Undo restores the level's start: 3 balls and 0 moves.
        shown("Boules : 3 · Coups : 0")
        // These two moves win level 2 and raise the saved level to 3.
        launch(5, 2, -1, 0)
        launch(2, 2, 0, 1)
        shown("Bravo, il ne reste qu'une boule ! 🎉")
        assertEquals(3, store.pousseLevel(lina))
        compose.tap("Niveau suivant ➜")
        // Un coup perdant qui en laisse d'autres : le solveur le voit.
        launch(0, 0, 1, 0)
        shown("Boules : 3 · Coups : 1")
        icon("Demander un indice")
        // Le solveur tourne hors du fil principal.
        compose.waitUntil(10_000) { "Ce plateau ne peut plus finir avec une seule boule. Annule un coup ou recommence." in compose.texts() }
        shown("Ce plateau ne peut plus finir avec une seule boule. Annule un coup ou recommence.")
    }

    /** Fait glisser la caisse de la case ([r], [c]) de [dr] lignes et [dc] colonnes ; 6 cases et le quai tiennent sur le plateau. */
    private fun crate(r: Int, c: Int, dr: Int, dc: Int) {
        compose.onNodeWithTag("glisse-board").performTouchInput {
            // Takes the smaller of height / 6 and width / 6.7. A 600 × 800 px board gives min(100,
            // 119.4) = 100.
            val cell = min(height / 6f, width / 6.7f)
            down(Offset((c + 0.5f) * cell, (r + 0.5f) * cell))
            moveBy(Offset(dc * cell, dr * cell))
            up()
        }
        compose.waitForIdle()
    }

    private fun goldenOut() =
        assertTrue(compose.texts().toString(), compose.texts().any { it.startsWith("🎉 Bravo, tu as fait sortir la caisse dorée !") })

    @Test
    fun cratesGoldenOut() {
        open("Logique", "Glisse-caisses")
        compose.tap("💡 Un indice")
        // The hint numbers columns from 1, so column 4 is index 3, and crate(1, 3, -1, 0) is that
        // move.
        shown("Fais glisser la caisse bleue de la colonne 4 de 1 case vers le haut.")
        crate(1, 3, -1, 0)
        // Slides the golden crate in row 2 four columns to the right, out of the board.
        crate(2, 0, 0, 4)
        goldenOut()
        assertEquals(2, store.logicLevel(lina, "glisse"))
        // The best for level 1 is the two moves just played.
        assertEquals(2, store.logicBest(lina, "glisse", 1))
        // Tapping "2" on the result screen opens level 2.
        compose.tap("2")
        shown("Glisse-caisses · niveau 2")
    }

    /** Debout, le plateau tient dans la largeur : la porte reste à l'écran et la caisse dorée sort. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    fun cratesGoldenOutStandingUp() {
        open("Logique", "Glisse-caisses")
        // Same two moves as the landscape test; only the screen shape differs.
        crate(1, 3, -1, 0)
        crate(2, 0, 0, 4)
        goldenOut()
    }

    @Test
    fun codeBeeReachesFlower() {
        open("Code", "Niveau 1")
        shown("Code · niveau 1")
        // Queues four fast-forward commands. The run is animated, so the main clock is moved ahead
        // 5 s before checking.
        repeat(4) { compose.tap("⏩") }
        compose.tap("▶️ Lancer")
        compose.mainClock.advanceTimeBy(5000)
        compose.waitForIdle()
        shown("Bravo, c'est au but ! ★★★")
        // Level 1 is saved with 3 stars.
        assertEquals(3, store.codeStars(lina, 1))
        compose.tap("Niveau suivant →")
        shown("Code · niveau 2")
    }
}
