/*
 * Plays the Montessori activities and the sound games from Lina's home through Robolectric, using
 * drags, long presses, taps on tagged nodes and finger tracing, then checks Store's win counts and
 * the end-of-game messages. Pieces are found by test-tag prefixes, and the state a test needs
 * (colours, glass level and mark, model cells, sequence attributes) is read from content
 * descriptions. Steps are separated by timed pauses, so tests advance the main clock before
 * checking the next step. Games that start locked are opened with the "games after mission"
 * setting off, through open's before hook, which runs after the activity exists and before the
 * first tap.
 */
package fr.solnenor.ecole

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Les jeux Montessori et les jeux de sons, joués jusqu'au bout depuis l'accueil de Lina. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class MontessoriSonsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val lina = KIDS.first { it.name == "Lina" }
    private lateinit var store: Store

    /** MainActivity → Lina → la tuile d'accueil [tile], puis les textes [then]. */
    private fun open(tile: String, vararg then: String, before: (Store) -> Unit = {}) {
        // The Store is built on this activity.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        store = Store(activity)
        // Runs before any navigation, so settings it changes apply when the menus are first drawn.
        before(store)
        compose.tap("Lina")
        compose.tap(tile)
        then.forEach { compose.tap(it) }
    }

    private fun shown(t: String) = assertTrue(compose.texts().toString(), t in compose.texts())

    /** Laisse passer les pauses entre deux étapes. */
    private fun pause(ms: Long = 1_500) { compose.mainClock.advanceTimeBy(ms); compose.waitForIdle() }

    /**
     * Returns every node whose test tag starts with prefix, in tree order, or an empty list.
     */
    private fun tagged(prefix: String): List<SemanticsNode> =
        compose.onAllNodes(SemanticsMatcher("tag $prefix*") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true })
            .fetchSemanticsNodes()

    /**
     * The indexed read throws on an untagged node; callers use it only on nodes found by tag.
     */
    private fun SemanticsNode.tag() = config[SemanticsProperties.TestTag]
    /**
     * Joins the content-description values with ", "; an empty string when there are none.
     */
    private fun SemanticsNode.desc() = config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().joinToString()

    private fun touch(tag: String) { compose.onNodeWithTag(tag).performClick(); compose.waitForIdle() }

    /** Glisse du doigt le nœud [from] jusqu'au centre du nœud [to]. */
    private fun drag(from: String, to: String) {
        // Both bounds are in root coordinates.
        val a = compose.onNodeWithTag(from).fetchSemanticsNode().boundsInRoot
        val b = compose.onNodeWithTag(to).fetchSemanticsNode().boundsInRoot
        // swipe ends in the dragged node's own coordinates, so the target centre is shifted by the
        // source's top-left. A source at (100, 100) and a target centre at (500, 300) give an end
        // of (400, 200). The drag lasts 400 ms.
        compose.onNodeWithTag(from).performTouchInput { swipe(center, b.center - a.topLeft, 400) }
        compose.waitForIdle()
    }

    @Test
    fun menuByFamilyWithLocks() {
        open("Montessori")
        for (t in listOf("Montessori", "Trier les couleurs", "Verser l'eau", "Suites", "Continue la suite")) shown(t)
        // Les suites attendent la mission du jour.
        assertEquals(2, compose.texts().count { it == "🔒 Après ta mission du jour" })
        compose.tap("Retour")
        // Turns the lock off, then reopens the menu so it is drawn with the new setting.
        store.setGamesAfterMission(lina, false)
        compose.tap("Montessori")
        // Le niveau 2 des suites s'ouvre à 8 ans ; Lina (CE1) a 7 ans.
        shown("🔒 À partir de 8 ans, ou 3 réussites en suites niveau 1, une par jour (0/3)")
        shown("Niveau 1 · 2 ★")
    }

    @Test
    fun homeHidesTheTilesWhenEveryGameIsOff() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Les parents ont coupé tous les jeux de sons et tous les jeux Montessori de Lina.
        Store(activity).let { s ->
            Sons.IDS.forEach { s.setSons(lina, it, false) }
            Montessori.all(activity).forEach { s.setMontessori(lina, it.id, false) }
        }
        compose.tap("Lina")
        // Scrolls the home grid until a node has the text. runCatching turns "no such node" into
        // false.
        fun reachable(t: String) = runCatching { compose.onNodeWithTag("home-grid").performScrollToNode(hasText(t)) }.isSuccess
        assertTrue(reachable("Atelier"))
        assertFalse(reachable("Les sons"))
        assertFalse(reachable("Toucher, trier, tracer"))
    }

    @Test
    fun sortByDraggingEachRoundIntoItsBin() {
        open("Montessori", "Trier les couleurs")
        // Un rond lâché dans le mauvais bac revient.
        val first = tagged("sort-item-").first()
        // Any bin except the one whose tag ends with the first item's description.
        val wrong = tagged("sort-bin-").first { it.tag() != "sort-bin-${first.desc()}" }
        drag(first.tag(), wrong.tag())
        // Still 4 items after the wrong drop, since the item came back.
        assertEquals(4, tagged("sort-item-").size)
        for (step in 1..2) {
            shown("Étape $step / 2")
            while (tagged("sort-item-").isNotEmpty()) {
                val item = tagged("sort-item-").first()
                // Each item goes into the bin whose tag ends with its own description.
                drag(item.tag(), "sort-bin-${item.desc()}")
            }
            pause()
        }
        shown("Bravo, tu as réussi !")
        // The win shows a 2-star reward.
        shown("+2 ★")
        assertEquals(1, store.gameWins(lina, "tri-couleurs"))
        compose.tap("Retour aux jeux")
        shown("Réussi aujourd'hui ✓")
    }

    @Test
    fun colorBoxesPairsThenShades() {
        open("Montessori", "Les boîtes de couleurs")
        // Les paires : deux boîtes de même couleur.
        tagged("cb-").groupBy { it.desc() }.values.forEach { (a, b) -> touch(a.tag()); touch(b.tag()) }
        pause()
        shown("Du plus foncé au plus clair")
        // Le dégradé : on essaie les boîtes ; seule la plus foncée qui reste est prise.
        for (rank in 1..5) {
            val t = tagged("cb-").map { it.tag() }
            // Touches the remaining boxes in order until the rank number appears. first stops at
            // the first success and throws if none succeeds.
            t.first { touch(it); "$rank" in compose.texts() }
        }
        pause()
        shown("Bravo, tu as réussi !")
        assertEquals(1, store.gameWins(lina, "boites-couleurs"))
        assertTrue(store.gameDoneToday(lina, "boites-couleurs"))
    }

    /** Tient le doigt sur la carafe jusqu'à ce que le verre dise [until]. */
    private fun pour(until: (Int, Int) -> Boolean) {
        // With auto-advance off, the glass only changes when the loop advances the clock, 50 ms
        // per tick.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithTag("pour-press").performTouchInput { down(center) }
        var guard = 0
        // At most 200 ticks, which is 10 s of main-clock time.
        while (guard++ < 200) {
            compose.mainClock.advanceTimeBy(50)
            // Reads the first two integers of the glass description as level and mark. The
            // destructuring throws if there are fewer than two.
            val (level, mark) = Regex("\\d+").findAll(compose.onNodeWithTag("pour-glass").fetchSemanticsNode().desc()).map { it.value.toInt() }.toList()
            if (until(level, mark)) break
        }
        // Lifts the finger and turns auto-advance back on before letting the UI settle.
        compose.onNodeWithTag("pour-press").performTouchInput { up() }
        compose.mainClock.autoAdvance = true
        compose.waitForIdle()
    }

    @Test
    fun pourUpToTheMark() {
        open("Montessori", "Verser l'eau")
        // Trop versé : ça déborde, le verre se vide.
        pour { level, _ -> level > 100 }
        shown("Ça déborde ! On vide et on recommence.")
        pause()
        // After the pause the glass description starts at 0 %.
        assertTrue(compose.onNodeWithTag("pour-glass").fetchSemanticsNode().desc(), compose.onNodeWithTag("pour-glass").fetchSemanticsNode().desc().startsWith("verre 0 %"))
        for (step in 1..2) {
            shown("Étape $step / 2")
            // Stops as soon as the level reaches the mark.
            pour { level, mark -> level >= mark }
            shown("Juste ce qu'il faut !")
            pause()
        }
        shown("Bravo, tu as réussi !")
        assertEquals(1, store.gameWins(lina, "verser"))
    }

    @Test
    fun sequenceNextPatternOnceGamesAreOpen() {
        open("Montessori", "Continue la suite", before = { it.setGamesAfterMission(lina, false) })
        for (step in 1..3) {
            shown("Étape $step / 3")
            // Chaque série (formes, couleurs) se répète : l'élément suivant est celui d'une période plus tôt.
            val shown = compose.onAllNodes(SemanticsMatcher("case de la suite") {
                // Sequence cells are untagged nodes whose description is lowercase letters, a
                // space and one digit. Splitting on the space gives two attributes per cell.
                it.config.getOrNull(SemanticsProperties.TestTag) == null && Regex("[a-z]+ \\d").matches(it.desc())
            }).fetchSemanticsNodes().map { it.desc().split(" ") }
            fun next(a: List<String>): String {
                // The smallest repeating period, as in the logic sequences test. The next value is
                // the one a period earlier.
                val p = (1 until a.size).first { p -> (0 until a.size - p).all { a[it] == a[it + p] } }
                return a[a.size - p]
            }
            // The answer joins the next value of each attribute and is matched against the option
            // descriptions.
            val answer = next(shown.map { it[0] }) + " " + next(shown.map { it[1] })
            touch(tagged("seq-opt-").first { it.desc() == answer }.tag())
            pause()
        }
        shown("Bravo, tu as réussi !")
        assertEquals(1, store.gameWins(lina, "suites-motifs"))
    }

    /**
     * Joins the Text of the tagged node and its direct children in the unmerged tree.
     */
    private fun text(tag: String) = compose.onNodeWithTag(tag, useUnmergedTree = true).fetchSemanticsNode().let { n ->
        (listOf(n) + n.children).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.joinToString { it.text }
    }

    @Test
    fun sudokuFilledCellByCell() {
        open("Montessori", "Sudoku 4 × 4", before = { it.setGamesAfterMission(lina, false) })
        for (step in 1..2) {
            shown("Étape $step / 2")
            // Cells whose text is not a number are read as 0, meaning empty.
            val v = IntArray(16) { text("sd-cell-$it").toIntOrNull() ?: 0 }
            val empty = v.indices.filter { v[it] == 0 }
            // Row is i / 4, column i % 4, and the box is found by top or bottom half (i / 8) and
            // left or right half (i % 4 / 2). For example, i = 13 is row 3, column 1, box (1, 0).
            fun ok(i: Int, x: Int) = (0 until 16).none { j ->
                j != i && v[j] == x && (j / 4 == i / 4 || j % 4 == i % 4 || (j / 8 == i / 8 && j % 4 / 2 == i % 4 / 2))
            }
            // Backtracks over the empty cells only, trying 1 to 4 and resetting a cell to 0 when
            // the rest fails.
            fun solve(k: Int): Boolean = k == empty.size ||
                (1..4).any { x -> ok(empty[k], x) && run { v[empty[k]] = x; solve(k + 1) || run { v[empty[k]] = 0; false } } }
            assertTrue(solve(0))
            // Selects the cell, then the number button for its solved value.
            for (i in empty) { touch("sd-cell-$i"); touch("sd-num-${v[i]}") }
            pause()
        }
        shown("Bravo, tu as réussi !")
        assertEquals(1, store.gameWins(lina, "sudoku-4"))
    }

    @Test
    fun gridCopiedFromTheModel() {
        open("Montessori", "Copie la grille", before = { it.setGamesAfterMission(lina, false) })
        for (step in 1..2) {
            shown("Étape $step / 2")
            for (m in tagged("gc-model-")) {
                // The description gives the model cell's colour number; 0 leaves the copy cell
                // blank.
                val c = m.desc().removePrefix("couleur ").toInt()
                // Picks the colour, then the copy cell with the same index suffix as the model
                // cell.
                if (c > 0) { touch("gc-color-$c"); touch("gc-cell-${m.tag().removePrefix("gc-model-")}") }
            }
            pause()
        }
        shown("Bravo, tu as réussi !")
        assertEquals(1, store.gameWins(lina, "copie-grille"))
    }

    @Test
    fun whoHasWhatFromTheClues() {
        open("Montessori", "Qui a quoi ?", before = { it.setGamesAfterMission(lina, false) })
        val t = compose.texts()
        // Les lignes (prénoms) et les colonnes (objets), dans l'ordre de la grille.
        val people = t.filter { it in LogicRound.NAMES }
        val items = t.filter { it in LogicRound.THEMES.getValue("animaux").map { a -> a.name } }
        // « • Léo a le chat. » ou « • Léo n'a pas le chat. »
        val clues = t.filter { it.startsWith("• ") }.map { c ->
            Triple(people.indexOfFirst { c.startsWith("• $it ") }, items.indexOfFirst { c.endsWith(" $it.") }, " n'a pas " !in c)
        }
        // Every permutation of the indices; 3 people give 6.
        fun perms(l: List<Int>): List<List<Int>> = if (l.isEmpty()) listOf(emptyList()) else l.flatMap { x -> perms(l - x).map { listOf(x) + it } }
        // single throws unless exactly one assignment meets every clue, where p[who] == what must
        // equal has.
        val sol = perms(people.indices.toList()).single { p -> clues.all { (who, what, has) -> (p[who] == what) == has } }
        // Une grille complète mais fausse est refusée.
        for (p in people.indices) touch("logic-$p-${sol[(p + 1) % people.size]}")
        compose.tap("J'ai fini ✓")
        shown("Ce n'est pas encore ça : relis les indices.")
        // ✓ → ✗ → vide, puis la bonne case.
        for (p in people.indices) { touch("logic-$p-${sol[(p + 1) % people.size]}"); touch("logic-$p-${sol[(p + 1) % people.size]}") }
        // Marks each person's solution cell, now that the wrong marks are cleared.
        for (p in people.indices) touch("logic-$p-${sol[p]}")
        compose.tap("J'ai fini ✓")
        pause()
        shown("Bravo, tu as réussi !")
        assertEquals(1, store.gameWins(lina, "qui-a-quoi"))
    }

    @Test
    fun soundGamesEachLevelOnePlayedThrough() {
        open("Les sons")
        for (id in Sons.IDS) {
            // Starts level 1 of the current sound game.
            touch("sons-play-$id-1")
            repeat(Sons.ROUNDS) {
                // The current round's item is read from SonsTest.item, and !! fails the test if it
                // is null.
                val item = SonsTest.item!!
                shown(when (id) {
                    "entendre" -> "Entends-tu le son [a] dans ce mot ?"
                    "placer" -> "Dans quelle syllabe entends-tu [a] ?"
                    "syllabes" -> "Tape dans tes mains : combien de syllabes ?"
                    else -> "Trois mots riment, un seul ne rime pas : trouve l'intrus !"
                })
                when (id) {
                    "entendre" -> compose.tap(if (item.yes) "👂 Oui, je l'entends" else "🙉 Non")
                    "placer" -> touch("sons-slot-${item.pos}")
                    "syllabes" -> touch("sons-n-${item.n}")
                    else -> {
                        // Un mauvais choix est barré, et on entend pourquoi.
                        touch("sons-card-${(item.odd + 1) % item.words.size}")
                        compose.tap("C'est l'intrus !")
                        shown(item.wrong)
                        shown("✖")
                        touch("sons-card-${item.odd}")
                        compose.tap("C'est l'intrus !")
                    }
                }
                pause()
            }
            shown("Bravo, niveau réussi !")
            shown("+2 ★")
            // Each game's level-1 win is stored under sons-<id>-1.
            assertEquals(1, store.gameWins(lina, "sons-$id-1"))
            // Les mots ont été demandés au lecteur des sons, puis la fin.
            val said = SonsTest.player!!.said
            assertTrue(said.toString(), "C'est gagné ! Tu as gagné tes étoiles." in said)
            compose.tap("Autres sons")
        }
        assertEquals(4, compose.texts().count { it == "●  ⭐" })
    }

    // La toile peint comme sur la tablette.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun traceEachLetterOverItsModel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        store = Store(activity)
        compose.tap("Lina")
        compose.tap("Montessori")
        compose.tap("Lettres rugueuses")
        // Draws the whole window once into an offscreen ARGB bitmap before any tracing.
        activity.window.decorView.let { v ->
            v.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(v.width, v.height, android.graphics.Bitmap.Config.ARGB_8888)))
        }
        // Steps of the traced-letter game; each one supplies a letter and a word.
        val steps = Montessori.game(activity, "lettres-rugueuses")!!.steps
        steps.forEachIndexed { i, s ->
            val letter = s.getString("letter")
            shown("« $letter » comme ${s.getString("word")}")
            // Le doigt suit le modèle ligne après ligne (page 1280×960), jusqu'à l'étape suivante.
            val model = TraceJudge.fillMask(TraceJudge.letterPath(activity, letter))
            val canvas = compose.onNodeWithTag("art-canvas")
            // k converts mask pixels, 1280 wide, to canvas pixels.
            val k = canvas.fetchSemanticsNode().size.width / 1280f
            val row = IntArray(1280)
            // Scans every 12th row of the 960-row mask.
            rows@ for (y in 0 until 960 step 12) {
                model.getPixels(row, 0, 1280, 0, y, 1280, 1)
                var from = -1
                for (x in 0..1280) {
                    // A pixel counts as ink when its alpha byte is above 100. x = 1280 acts as an
                    // end marker that closes a run touching the right edge.
                    val ink = x < 1280 && row[x].ushr(24) > 100
                    if (ink && from < 0) from = x
                    if (!ink && from >= 0) {
                        // Once the step title no longer matches, this letter is done, and the
                        // remaining rows are skipped.
                        if ("Étape ${i + 1} / ${steps.size}" !in compose.texts()) break@rows
                        val a = from; val b = x - 1
                        canvas.performTouchInput {
                            // One stroke from the run's start through its middle to its end,
                            // scaled by k.
                            down(Offset(a * k, y * k)); moveTo(Offset((a + b) / 2 * k, y * k)); moveTo(Offset(b * k, y * k)); up()
                        }
                        compose.waitForIdle()
                        from = -1
                    }
                }
            }
            pause()
        }
        shown("Bravo, tu as réussi !")
        assertEquals(1, store.gameWins(lina, "lettres-rugueuses"))
    }
}
