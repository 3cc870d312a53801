package fr.solnenor.ecole

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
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

/** Escape game, îles, parcours, monde, match et duel, joués depuis l'accueil d'un enfant. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class AdventuresTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Le réglage parent « jeux après la mission » éteint : les jeux s'ouvrent sans la mission. */
    @Before
    fun gamesFree() = KIDS.forEach { Store(RuntimeEnvironment.getApplication()).setGamesAfterMission(it, false) }

    private lateinit var store: Store

    /** MainActivity → [kid] → la tuile d'accueil [tile], puis les textes [then]. */
    private fun open(kid: String, tile: String, vararg then: String) {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        store = Store(activity)
        compose.tap(kid)
        compose.tap(tile)
        then.forEach { compose.tap(it) }
    }

    private fun shown(t: String) = assertTrue(compose.texts().toString(), t in compose.texts())

    /** Le premier texte à l'écran qui vérifie [p]. */
    private fun line(p: (String) -> Boolean): String =
        compose.texts().firstOrNull(p) ?: throw AssertionError("introuvable dans ${compose.texts()}")

    private fun type(t: String) {
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(t)
        compose.waitForIdle()
    }

    @Test
    fun escapeThreeRooms() {
        open("Tom", "Escape game", "Entrer dans le manoir")
        val tom = KIDS.first { it.name == "Tom" }
        val before = store.wallet(tom)
        for (room in 0 until Escape.ROOMS) {
            shown("Salle ${room + 1} / 3 · ${Escape.LOOKS[room].title}")
            val digits = mutableMapOf<String, String>()
            Escape.LOOKS[room].things.forEachIndexed { color, (_, emoji, _) ->
                compose.tap(emoji)
                // Deux erreurs : l'indice, puis l'explication, où se trouve la réponse.
                repeat(2) { type("0"); compose.tap("Valider") }
                val why = line { it.startsWith("🔎") }
                for (n in Regex("\\d+").findAll(why).map { it.value.toInt() }.distinct()) {
                    if (compose.texts().any { "Le chiffre secret" in it }) break
                    type("$n"); compose.tap("Valider")
                }
                val line = line { "Le chiffre secret" in it }
                digits[Escape.DOTS[color]] = Regex("est (\\d)\\.").find(line)!!.groupValues[1]
                compose.tap("Continuer")
            }
            shown("Tous les chiffres sont trouvés : va à la porte !")
            compose.tap("🚪")
            val order = line { t -> t.isNotEmpty() && t.split("  ").all { it in Escape.DOTS } }
            // Un code faux laisse la porte fermée.
            type("000".takeIf { it != order.split("  ").joinToString("") { digits[it]!! } } ?: "111")
            compose.tap("Ouvrir")
            shown("La porte reste fermée… Vérifie l'ordre des couleurs.")
            type(order.split("  ").joinToString("") { digits[it]!! })
            compose.tap("Ouvrir")
        }
        assertTrue(compose.texts().toString(), compose.texts().any { it.startsWith("Tu t'es échappé du manoir en ") })
        shown("+3 ⭐")
        assertEquals(before + 3, store.wallet(tom))
        assertEquals(1, store.gameWins(tom, "escape"))
        compose.tap("Rejouer")
        shown("Manoirs quittés : 1 🗝️")
    }

    @Test
    fun worldGrowsWithALesson() {
        open("Lina", "Mon monde")
        shown("Le château de Lina")
        shown("0 🧱")
        shown("Étape 1 sur 10 · Un chevalet dans le pré")
        compose.tap("✏️ Changer le nom")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextClearance()
        type("Mon palais")
        compose.tap("OK")
        shown("Mon palais")
        // Une leçon finie : trois briques de plus.
        compose.tap("Retour")
        compose.tap("Leçons")
        compose.tap("Les dizaines et les unités")
        compose.tap("Je m'entraîne 💪")
        compose.tap("5"); compose.tap("Valider"); compose.tap("Continuer ➜")
        type("36"); compose.tap("Valider"); compose.tap("Voir mon résultat")
        repeat(3) { compose.tap("Retour") }
        compose.tap("Mon monde")
        shown("3 🧱")
        shown("Encore 3 briques pour l'étape 2 : un atelier.")
    }

    private val blocsChoice = SemanticsMatcher("une réponse de porte") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("blocs-choice-") == true }
    private val choice = SemanticsMatcher("une proposition") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("choice-") == true }

    /** MainActivity un samedi, jour du match, et le tirage du match de [kid] tel que le jeu le fait (des questions
     *  générées s'y mêlent). */
    private fun matchDay(kid: Kid): List<Pair<Lesson, Act>> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        store = activity.store
        val t = store.now()
        val days = (6 - store.weekDay() + 7) % 7
        store.now = { t + days * 86_400_000L }
        return Match.questions(store, kid, activity).also { Match.testQuestions = it }
    }

    /** Répond à [act], juste ou faux, valide et passe à la suite. Les propositions sont mélangées : on touche par le
     *  texte. L'explication d'une faute peut pousser la suite sous le bord : chaque touche fait d'abord défiler. */
    private fun answerMatch(act: Act, ok: Boolean) {
        val right = act.choices.getOrNull(act.answer)
        val pick = hasText(if (ok) right ?: "" else act.choices.firstOrNull { it != right } ?: "") and choice
        if (act.type == "choice") { compose.scrollTo(pick); compose.onNode(pick).performClick() }
        else compose.type("answer-field", if (ok) act.answers.first() else "?")
        compose.click("match-ok")
        compose.click("match-next")
    }

    @Test
    fun weekendMatchWon() {
        val tom = KIDS.first { it.id == "tom" }
        val qs = matchDay(tom)
        compose.tap("Tom")
        compose.tap("C'est le jour du grand match !")
        var n = 0
        while (compose.texts().any { it.startsWith("Question ") } && n < Match.QUESTIONS) {
            answerMatch(qs[n].second, true)
            n++
        }
        // Trois bonnes réponses de suite depuis le centre : un but.
        assertTrue(n >= 3)
        shown("Victoire ${n / 3} – 0 !")
        shown("$n bonnes réponses sur $n")
        shown("+3 ★ et une pochette d'autocollants offerte 🎁")
        assertEquals(1, store.matchWins(tom))
        // La semaine est jouée : la bannière disparaît de l'accueil.
        compose.tap("Retour à l'accueil")
        assertTrue("C'est le jour du grand match !" !in compose.texts())
        Match.testQuestions = null
    }

    @Test
    fun magicBoardEndShowsTheRecordedResult() {
        val lina = KIDS.first { it.id == "lina" }
        val qs = matchDay(lina)
        compose.tap("Lina")
        compose.tap("Le tableau magique est ouvert !")
        // Deux fautes (questions 1 et 5) : il manque des cases au tableau.
        for ((n, q) in qs.withIndex()) {
            answerMatch(q.second, n != 0 && n != 4)
        }
        shown("Presque tout le tableau !")
        shown("+3 ★ pour ton match de la semaine")
        assertTrue("Tableau terminé !" !in compose.texts())
        assertEquals(0, store.matchWins(lina))
        assertEquals(0, store.freePacks(lina))
        Match.testQuestions = null
    }

    @Test
    fun blocksFirstCourseToTheFlag() {
        val tom = KIDS.first { it.id == "tom" }
        // Les questions des portes, tirées comme le jeu les tire (des questions générées s'y mêlent).
        val app = RuntimeEnvironment.getApplication()
        val qs = Blocs.questions(Store(app), tom, app)
        Blocs.testQuestions = qs
        open("Tom", "Parcours", "Les premiers sauts")
        val before = store.wallet(tom)
        val game = Blocs.lastGame!!
        // Le pilote automatique du jeu tient le joystick et le bouton de saut.
        game.pilot = BlocsPilot(game.world)
        var wrong = false
        var steps = 0
        while ("🏁 Parcours réussi !" !in compose.texts() && steps++ < 1500) {
            compose.mainClock.advanceTimeBy(100)
            compose.waitForIdle()
            val act = qs.firstOrNull { it.prompt in compose.texts() } ?: continue
            // La première porte reçoit une mauvaise réponse : retour au point de contrôle.
            val right = act.choices[act.answer]
            val pick = if (!wrong) act.choices.first { it != right } else right
            compose.onNode(hasText(pick) and blocsChoice).performClick()
            compose.waitForIdle()
            compose.tap(if (!wrong) "Retour au point de contrôle" else "La porte s'ouvre ➜")
            wrong = true
        }
        shown("🏁 Parcours réussi !")
        shown("+3 ⭐")
        assertEquals(3, game.world.gatesOpen())
        assertTrue(game.world.respawns >= 1)
        assertEquals(1, store.blocsDone(tom))
        assertEquals(before + 3, store.wallet(tom))
        compose.tap("Parcours suivant ➜")
        shown("2. Le bac des nuages")
        Blocs.testQuestions = null
    }

    /** Touche l'objet [id] ; un bateau, on marche d'abord jusqu'au quai au-dessus de lui. */
    private fun tapIsle(id: String) {
        val o = IsleMap.load(RuntimeEnvironment.getApplication()).obj(id)
        if (o.type.startsWith("bateau")) compose.tapIsleAt(o.x + 1.5f, 9.5f)
        compose.tapIsleAt(o.x + o.w / 2f, o.y + o.h / 2f)
    }

    @Test
    fun isleCratesQuestDone() {
        open("Tom", "Les îles")
        shown("Va voir Gaspard pour commencer.")
        tapIsle("gardien")
        shown("Les caisses mélangées")
        compose.tap("Continuer")
        // Tom (CM2) : le passé sur le bateau bleu, le futur sur le rouge.
        val crates = Port.crates(true)
        assertTrue(compose.texts().toString(), compose.texts().any { it.endsWith("0 / 4") })
        for ((i, c) in crates.withIndex()) {
            tapIsle(c.id)
            shown("💬 Tu portes « ${c.word} ». Sur quel bateau va-t-elle ?")
            // La première caisse essaie d'abord le mauvais bateau.
            if (i == 0) {
                tapIsle(if (c.boat == "bateau-bleu") "bateau-rouge" else "bateau-bleu")
                shown("💬 Pas ce bateau-là. ${c.hint}")
            }
            tapIsle(c.boat)
        }
        shown("💬 Toutes les caisses sont à bord ! Retourne voir Gaspard.")
        tapIsle("gardien")
        compose.tap("Valider la quête ✔")
        shown("💬 Quête validée ! Gaspard a une nouvelle mission pour toi.")
        shown("Gaspard · Le manifeste du capitaine")
        val tom = KIDS.first { it.id == "tom" }
        assertEquals(1, IsleProgress.parse(store.isleState(tom, "port")).quest)
    }

    /** La réponse d'un calcul affiché par le duel : « 7 + 5 = ? », « 3 + ? = 10 », « Le double de 6 = ? »… */
    private fun solve(q: String): String? {
        Regex("(Le double|La moitié) de (\\d+) = \\?").matchEntire(q)?.let { m ->
            val x = m.groupValues[2].toInt()
            return "${if (m.groupValues[1] == "Le double") 2 * x else x / 2}"
        }
        val m = Regex("(\\d+|\\?) ([+−×÷]) (\\d+|\\?) = (\\d+|\\?)").matchEntire(q) ?: return null
        val (a, op, b, r) = m.destructured
        fun calc(x: Int, y: Int) = when (op) { "+" -> x + y; "−" -> x - y; "×" -> x * y; else -> x / y }
        fun undo(rr: Int, y: Int) = when (op) { "+" -> rr - y; "−" -> rr + y; "×" -> rr / y; else -> rr * y }
        return when {
            r == "?" -> calc(a.toInt(), b.toInt())
            b == "?" -> if (op == "+" || op == "×") undo(r.toInt(), a.toInt()) else if (op == "−") a.toInt() - r.toInt() else a.toInt() / r.toInt()
            else -> undo(r.toInt(), b.toInt())
        }.toString()
    }

    @Test
    fun duelLinaFirstToTen() {
        open("Tom", "Duel")
        shown("Duel de calcul")
        // Seule Lina répond : ses calculs sont les derniers à l'écran (Tom est à gauche).
        var rounds = 0
        while (compose.texts().none { it.endsWith("gagne !") } && rounds++ < 20) {
            val q = compose.texts().last { solve(it) != null }
            for (d in solve(q)!!) compose.onNode(hasTestTag("key-$d") and hasAnyAncestor(hasTestTag("duel-pad-lina"))).performClick()
            compose.waitForIdle()
            compose.onAllNodes(hasText("Valider"))[1].performClick()
            compose.waitForIdle()
        }
        shown("Lina gagne !")
        shown("0 à 10. Chacun avait des calculs de son niveau, bravo à tous les deux !")
        val lina = KIDS.first { it.id == "lina" }
        assertEquals(10, Coach.skills(lina).sumOf { store.attempts(lina, it.id) })
        compose.tap("Revanche ! ➜")
        assertEquals(2, compose.texts().count { it == "0 / 10" })
    }
}
