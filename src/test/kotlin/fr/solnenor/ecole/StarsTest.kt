/*
 * Robolectric tests that launch MainActivity on a landscape tablet configuration and drive it
 * through the Compose rule, checking how stars are earned from a quiz and then spent, saved, shown
 * or announced. Before start(), a test may seed state through a new Store on the application;
 * after start(), it sets the clock of the Store the activity holds, reached through shown. Helpers
 * gather the texts of every root so dialogues count, and tap by text or by test tag, scrolling
 * lazy containers first. quizStars starts on Lina's home screen, finishes a quiz with every answer
 * right and returns home, leaving 3 stars.
 */
package fr.solnenor.ecole

import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.LocalDate
import java.time.ZoneId

/** Les étoiles gagnées à un quiz, puis dépensées (boutique, récompenses), épargnées (livret) et montrées. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class StarsTest {
    /**
     * Empty rule: no activity is launched for the test, so each test calls start() itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Looked up by id in KIDS; first throws if no kid has that id.
     */
    private val lina = KIDS.first { it.id == "lina" }
    private val tom = KIDS.first { it.id == "tom" }
    /**
     * A getter, so each read asks Robolectric for the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each call builds a new Store over the application, separate from shown; assertions read
     * wallet, savings and logs through it after UI actions.
     */
    private fun store() = Store(app)

    /** Le Store de l'app lancée (celui que les écrans lisent), pour régler son horloge. */
    private lateinit var shown: Store

    /**
     * Must run before clock(), which writes to shown; a lateinit read before this throws.
     */
    private fun start() {
        // setup() takes the activity through create, start and resume, so the home screen is
        // composed when it returns.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shown = activity.store
    }

    /** L'horloge de l'app au [date], midi. */
    private fun clock(date: LocalDate) {
        // The chosen day at 12:00 in the host's zone, as epoch milliseconds; noon keeps the
        // instant well inside that day in the host's zone.
        val ms = date.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // The lambda always returns the same instant, so the app's time stands still until clock()
        // is called again.
        shown.now = { ms }
    }

    /** Les textes de tous les écrans ouverts (la page et ses dialogues). */
    private fun texts(): List<String> = compose.onAllNodes(isRoot(), true).fetchSemanticsNodes().flatMap { r ->
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        // Roots come from the unmerged tree, so every node's own Text entries are listed; nodes
        // without text add nothing through orEmpty.
        r.all().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { x -> x.text } }
    }
    /**
     * Exact match against one whole text; a longer text containing t does not count.
     */
    private fun has(t: String) = t in texts()
    /**
     * The failure message carries every text on screen.
     */
    private fun shows(t: String) = assertTrue(texts().toString(), has(t))
    private fun tap(t: String) = compose.tap(t)
    /**
     * Like tap, but by test tag, for items whose label is not unique or not known to the test.
     */
    private fun tapTag(tag: String) {
        // Waits first so the tree reflects the previous action before it is searched.
        compose.waitForIdle()
        // Fait venir le nœud à l'écran, dans une colonne ou une grille paresseuse.
        if (compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isEmpty())
            // Only when the tag is absent from the tree: each scroll-to-node container is tried in
            // turn.
            for (i in compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices)
                // Containers that do not hold the tag throw; runCatching lets the loop go on to
                // the next one.
                runCatching { compose.onAllNodes(hasScrollToNodeAction())[i].performScrollToNode(hasTestTag(tag)) }
        // Brings a node that is composed but off screen into view; ignored when it cannot scroll.
        runCatching { compose.onNodeWithTag(tag).performScrollTo() }
        // onNodeWithTag needs exactly one node with the tag, so a missing or repeated tag fails
        // here.
        compose.onNodeWithTag(tag).performClick()
        compose.waitForIdle()
    }
    /**
     * The back arrow is found by its content description, not by text.
     */
    private fun back() { compose.onNodeWithContentDescription("Retour").performClick(); compose.waitForIdle() }

    /** Depuis l'accueil : le quiz des dizaines, tout juste (3 étoiles), puis retour à l'accueil. */
    private fun quizStars() {
        // Assumes Lina's home screen.
        tap("Leçons"); tap("Les dizaines et les unités")
        // The start button's label changes once the lesson has been practised, which lets
        // lessonStarsOncePerDay call this twice.
        tap(if (has("Je m'entraîne encore 💪")) "Je m'entraîne encore 💪" else "Je m'entraîne 💪")
        // First question answered by a button, the second through the answer field.
        tap("5"); tap("Valider"); tap("Continuer ➜")
        // Typed text only reaches the tree after waitForIdle.
        compose.onNodeWithTag("answer-field").performTextInput("36"); compose.waitForIdle()
        tap("Valider"); tap("Voir mon résultat")
        // Checks the result screen before leaving, so a wrong answer fails here rather than at a
        // later wallet check.
        shows("Parfait, Lina !")
        // Two back() calls climb from the lessons list to the home screen checked on the next
        // line.
        tap("Retour aux leçons"); back(); back()
        shows("Bonjour Lina !")
    }

    /**
     * A new card earned in the quiz is shown and spoken on the return home, and it is still marked
     * as new in the card list.
     */
    @Test
    fun aNewCardIsAnnouncedAloudOnArrivingHomeAndMarkedNew() {
        start()
        tap("Lina")
        // Before any quiz there is nothing new to announce.
        assertFalse(has("Du nouveau !"))
        quizStars()
        shows("🃏 Nouvelle carte : Les dizaines et les unités")
        // The last TextToSpeech created in this test is the one the home screen uses.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The engine's ready callback is fired by hand on the idle main thread; lastSpokenText is
        // only checked after it.
        compose.runOnIdle { tts.onInitListener.onInit(TextToSpeech.SUCCESS) }
        assertTrue(tts.lastSpokenText, "Nouvelle carte : Les dizaines et les unités" in tts.lastSpokenText)
        tap("D'accord")
        // Once the dialogue is dismissed, the home screen no longer shows the new-card banner.
        assertFalse(has("Du nouveau !"))
        tap("Mes cartes")
        shows("Nouveau")
    }

    /**
     * The advent reminder appears only once that day's door can open, and only once per day.
     */
    @Test
    fun adventReminderIsAnnouncedOnceADayWhenTodaysDoorIsReady() {
        // Door 17 matches the day of the clock set two lines below.
        val line = "🎄 La case 17 de ton calendrier de l'Avent t'attend !"
        start()
        clock(LocalDate.of(2030, 12, 17))
        tap("Lina")
        // Mission not done yet: no reminder.
        assertFalse(has(line))
        back()
        // La mission faite, la case du jour est prête : on le dit en arrivant, une fois.
        shown.completeMission(lina)
        tap("Lina")
        shows(line)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        compose.runOnIdle { tts.onInitListener.onInit(TextToSpeech.SUCCESS) }
        assertTrue(tts.lastSpokenText, "La case 17 de ton calendrier de l'Avent t'attend !" in tts.lastSpokenText)
        // Dismissing the dialogue and re-entering the same day must not show it again.
        tap("D'accord"); back(); tap("Lina")
        assertFalse(has(line))
    }

    /**
     * The companion's default name is tapped on Lina's home; renaming it must show on screen and
     * reach storage.
     */
    @Test
    fun theCompanionOnTheHomeTakesANewName() {
        start()
        tap("Lina"); tap(Buddy.defaultName(lina))
        shows("Un œuf mystère · ton renarde licorne")
        tap("Renommer")
        compose.onNodeWithTag("buddy-name").performTextReplacement("Plume"); compose.waitForIdle()
        tap("Enregistrer")
        shows("Plume")
        // A new Store reads back the saved name.
        assertEquals("Plume", store().buddyName(lina))
    }

    /**
     * The shop refuses an item costing more than the wallet holds and sells it once a quiz covers
     * the gap.
     */
    @Test
    fun shopBuysOnlyWithEnoughStars() {
        // L'objet le moins cher de la vitrine du jour ; il manque 3 étoiles pour l'avoir.
        val s = store()
        // minBy throws if the day's display is empty.
        val item = Shop.daily(app, s, lina).minBy { Shop.price(app, s, lina, it).value }
        val price = Shop.price(app, s, lina, item).value
        // Granted before launch. For example, with a price of 10, Lina holds 7, is 3 short, and
        // after the quiz's 3 stars holds exactly 10, so the purchase leaves the wallet at 0.
        s.grant(lina, price - 3)
        start()
        tap("Lina"); tap("Boutique")
        // By tag, since items sit in a lazy grid and may be off screen.
        tapTag("shop-item-${item.id}")
        shows("Encore 3 étoiles à gagner pour l'avoir.")
        // Too poor: no buy button offered.
        assertFalse(has("Acheter pour ★ $price"))
        tap("Fermer"); back()
        quizStars()
        tap("Boutique")
        tapTag("shop-item-${item.id}")
        tap("Acheter pour ★ $price")
        shows("🎉 Il est à toi, et tu le portes déjà !")
        tap("Fermer")
        assertEquals(0, store().wallet(lina))
        tap("🎒 Mon casier")
        shows(item.name)
        shows("Acquis ✓")
        // Buying also equips the item in its own slot.
        assertEquals(item.id, store().shopEquipped(lina, item.slot.key))
    }

    /**
     * An item put aside stays reserved at its price through day 6 after the chosen day and is gone
     * on day 7.
     */
    @Test
    fun heldItemKeepsItsPriceSevenDays() {
        // Launch first, since clock() writes to the activity's Store.
        start()
        val monday = LocalDate.of(2031, 3, 3)
        clock(monday)
        tap("Lina"); tap("Boutique")
        val item = Shop.daily(app, shown, lina).first()
        val price = Shop.price(app, shown, lina, item).value
        tapTag("shop-item-${item.id}")
        tap("Mettre de côté")
        // With the hold placed on day 0, the label names day 6 as its last day.
        shows("📌 Mis de côté jusqu'au ${dayLabel(monday.plusDays(6).toEpochDay())}.")
        tap("Fermer")
        // Le dernier jour, la réservation tient encore ; le lendemain, elle est partie.
        clock(monday.plusDays(6))
        // Leaving and reopening the shop makes it read the new clock.
        back(); tap("Boutique")
        shows("📌 Mis de côté pour toi")
        // The held price equals the price shown on the day it was put aside.
        assertEquals(price, shown.shopHold(lina)!!.price)
        // Day 7: the hold has lapsed.
        clock(monday.plusDays(7))
        back(); tap("Boutique")
        assertFalse(has("📌 Mis de côté pour toi"))
    }

    /**
     * Stars move from the wallet to savings, earn 5 % weekly interest once a full week has passed,
     * and can be taken back.
     */
    @Test
    fun savingsTakeWalletStarsAndPayWeeklyInterest() {
        // 17 granted plus the quiz's 3 make the 20 shown in the wallet below.
        store().grant(lina, 17)
        start()
        clock(LocalDate.of(2031, 3, 5))
        tap("Lina")
        quizStars()
        tap("Ma tirelire")
        // Reads the first text of the node tagged eco-wallet.
        assertEquals("★ 20", compose.onNodeWithTag("eco-wallet").fetchSemanticsNode().config[SemanticsProperties.Text].first().text)
        // The amount buttons are tagged by value; 20 moves the whole wallet.
        tapTag("eco-amount-20"); tap("Je mets de côté")
        shows("★ 20 mises sur ton livret.")
        shows("Dépôt +★ 20 → livret ★ 20")
        // 20 − 20 leaves the wallet at 0.
        assertEquals(0, store().wallet(lina))
        // Un dépôt ne rapporte qu'à partir de la semaine suivante : 5 % de 20 = 1, deux lundis plus tard.
        clock(LocalDate.of(2031, 3, 19))
        back(); tap("Ma tirelire")
        shows("Intérêts +★ 1 → livret ★ 21")
        assertEquals(21, store().livret(lina))
        // Taking 5 back: wallet 0 + 5 = 5, savings 21 − 5 = 16.
        tapTag("eco-amount-5"); tap("Je reprends")
        shows("★ 5 reprises dans ton porte-monnaie.")
        assertEquals(5, store().wallet(lina))
        assertEquals(16, store().livret(lina))
    }

    /**
     * A reward set up by a parent costs 3 stars, which one quiz pays.
     */
    @Test
    fun rewardBoughtWithQuizStars() {
        // Récompense choisie par un parent.
        store().addReward(lina, "Une sortie au parc", 3)
        start()
        tap("Lina"); tap("Récompenses")
        shows("Une sortie au parc")
        // Wallet at 0, so all 3 stars are missing.
        shows("Encore 3 étoiles")
        back()
        quizStars()
        tap("Récompenses")
        tap("Je la prends")
        // Cancelling the confirmation spends nothing; the wallet stays at 3.
        tap("Plus tard")
        assertEquals(3, store().wallet(lina))
        tap("Je la prends"); tap("Oui, pour ★ 3")
        shows("🎉 « Une sortie au parc » est à toi ! Montre cet écran à un parent.")
        shows("Déjà prises")
        assertEquals(0, store().wallet(lina))
        // The reward log holds one entry, named after the reward.
        assertEquals(listOf("Une sortie au parc"), store().rewardLog(lina).map { it.name })
    }

    /**
     * A second perfect quiz of the same lesson on the same day adds no stars: the wallet stays at
     * 3.
     */
    @Test
    fun lessonStarsOncePerDay() {
        start()
        tap("Lina")
        quizStars()
        quizStars()
        assertEquals(3, store().wallet(lina))
    }

    /**
     * Two salaried days at the stand earn 28 coins, which become one star the next week; the
     * parent area then shows what was sold, not the pay.
     */
    @Test
    fun standDaysThenWeeklyStars() {
        start()
        // Semaine salariée (indice pair) : Lino paie 14 pièces par jour.
        var day = LocalDate.of(2031, 3, 3)
        // Steps week by week from the starting day until Stand.mode of that week's index is
        // SALARIED.
        while (Stand.mode(shown.weekIndex(day.toEpochDay())) != Stand.Mode.SALARIED) day = day.plusWeeks(1)
        clock(day)
        tap("Lina"); tap("Mon stand")
        tap("Glaces")
        shows("Cette semaine : salarié")
        tap("Je travaille aujourd'hui")
        // The first day asks for 1 × 14 coins.
        shows("Lino te paie 14 pièces par jour. Tu as travaillé 1 jour cette semaine. Combien as-tu gagné en tout ?")
        tap("14 pièces")
        tap("Fin de la journée")
        shows("Ta paie : 14 pièces, comme chaque jour.")
        // Next day in the same week, so the question becomes 14 + 14.
        clock(day.plusDays(1))
        back(); tap("Mon stand")
        tap("Je travaille aujourd'hui")
        tap("28 pièces")
        shows("C'est juste ! 14 + 14 = 28 pièces.")
        tap("Fin de la journée")
        // 28 coins at 1 star per 15, at most 5, give 1 star (28 / 15 rounded down).
        shows("Cette semaine : 28 pièces en 2 jours. Lundi, elles deviennent ★ 1 (1 étoile pour 15 pièces, 5 au plus).")
        // La semaine d'après, les 28 pièces sont payées : une étoile.
        clock(day.plusDays(7))
        back(); tap("Mon stand")
        assertEquals(1, store().wallet(lina))
        // L'espace parent montre les glaces vendues de la veille, pas la paie.
        back(); back(); tap("Espace parent")
        // The parent gate asks for a product of two single digits; the answer is read off the
        // screen and firstNotNullOf throws if no text matches.
        val q = texts().firstNotNullOf { Regex("Combien font (\\d) × (\\d) \\?").find(it) }
        // Types the product digit by digit into the parent check field.
        compose.type("parent-check", "${q.groupValues[1].toInt() * q.groupValues[2].toInt()}")
        tap("${lina.emoji} ${lina.name}")
        // optInt on the last stand log entry's "v" field; this count must appear in the parent
        // summary.
        val sold = store().standLog(lina).last().optInt("v")
        // The summary may be below the fold of a scrolling column that is not lazy, hence
        // scrollTo.
        compose.scrollTo(hasText("stand : $sold vendus", substring = true))
        assertTrue(texts().toString(), texts().any { it.endsWith(" · stand : $sold vendus") })
    }

    /**
     * On December 10, Tom opens past doors, today's door waits for the mission and future doors
     * stay shut.
     */
    @Test
    fun adventOpensPastDoorsAndTodayAfterTheMission() {
        start()
        clock(LocalDate.of(2030, 12, 10))
        tap("Tom")
        tap("Calendrier de l'Avent")
        tapTag("advent-2")
        // Door 2 gives 5 stars, so the wallet goes from 0 to 5.
        shows("⭐ +5 étoiles")
        tap("Super !")
        assertEquals(5, store().wallet(tom))
        // Le titre du 6 décembre est celui de Tom.
        tapTag("advent-6")
        shows("« Petit lutin »")
        tap("Super !")
        // Scrolls the advent grid down to its opened-doors counter, which shows 2 of 24 after
        // doors 2 and 6.
        compose.onNodeWithTag("advent-grid").performScrollToNode(hasText("2 cases ouvertes sur 24"))
        tapTag("advent-10")
        // Door 10 is today's door and asks for the mission first.
        shows("Finis d'abord ta mission du jour, et la case 10 s'ouvre !")
        tap("C'est noté")
        tapTag("advent-24")
        // Door 24 lies in the future.
        shows("Patience : cette case s'ouvre le 24 décembre.")
        tap("C'est noté")
        back(); tap("Boutique"); tap("🎒 Mon casier")
        shows("« Petit lutin »")
        // The title from door 6 is equipped in the title slot.
        assertEquals("xti-elf-e", store().shopEquipped(tom, Slot.TITLE.key))
    }

    /**
     * An outfit from an advent door and the shop's illustrated items each have an image described
     * by their name.
     */
    @Test
    fun adventOutfitAndShopItemsShowTheirPictures() {
        start()
        // Un jour de décembre où la vitrine de Tom a des objets illustrés.
        val day = (4..24).map { LocalDate.of(2030, 12, it) }.first { d -> Shop.daily(app, shown, tom, d.toEpochDay()).any { it.image } }
        clock(day)
        tap("Tom"); tap("Calendrier de l'Avent")
        tapTag("advent-3")
        shows("Pull de Noël")
        // The image is found by its content description in the unmerged tree.
        assertTrue(compose.onAllNodesWithContentDescription("Pull de Noël", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty())
        tap("Super !")
        // Opening door 3 equips the outfit.
        assertEquals("e-xmas-sweater", store().shopEquipped(tom, Slot.OUTFIT.key))
        back(); tap("Boutique")
        // Les tenues et les objets illustrés de la vitrine, chacun avec son image.
        val pictured = Shop.daily(app, shown, tom).filter { it.slot == Slot.OUTFIT || it.image }
        // The day's display holds exactly two outfits.
        assertEquals(2, pictured.count { it.slot == Slot.OUTFIT })
        for (item in pictured)
            // Each outfit or illustrated item needs a node described by its name.
            assertTrue(item.name, compose.onAllNodesWithContentDescription(item.name, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty())
    }
}
