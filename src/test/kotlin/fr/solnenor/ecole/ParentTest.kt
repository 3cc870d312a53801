/*
 * Robolectric tests drive MainActivity through the Compose rule to check the parent space and the
 * kid's day. The parent space sits behind a gate, first a multiplication question, then a parent
 * code that locks for 30 s after three wrong tries. Inside it the tests check per-kid settings,
 * kiosk pinning, export and reset. Kid-side tests cover the daily mission that opens the games,
 * the daily time limit and its parent extension, and the reset of counters on a new day. The
 * store's `now` lambda is replaced to move its clock, and the Compose main clock is advanced to
 * run timed checks.
 */
package fr.solnenor.ecole

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** L'espace parent, sa porte et ses réglages ; la mission, la limite de temps et le changement de jour. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class ParentTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val lina = KIDS.first { it.id == "lina" }
    private val tom = KIDS.first { it.id == "tom" }
    /**
     * A getter, so every access builds a new Store over the application context, rather than
     * keeping one instance made before the activity started.
     */
    private val prefsStore get() = Store(ApplicationProvider.getApplicationContext())

    /**
     * setup() takes the activity through create, start and resume, so its content is on screen for
     * the Compose rule.
     */
    private fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun tapText(t: String) {
        // Scrolls first so a label far down the screen is composed, then clicks the first of all
        // nodes with that text, since the same text can appear on several nodes.
        compose.scrollTo(hasText(t))
        compose.onAllNodes(hasText(t)).onFirst().performClick()
        compose.waitForIdle()
    }

    private fun back(a: MainActivity) {
        a.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
    }

    /** Répond à la porte parent quand c'est la multiplication. */
    private fun answerCheck() {
        // Takes one digit per factor from the question on screen, e.g. "Combien font 6 × 7 ?"
        // gives 6 and 7, and types 42 into the parent-check field.
        val q = compose.texts().firstNotNullOf { Regex("Combien font (\\d) × (\\d) \\?").find(it) }
        compose.type("parent-check", (q.groupValues[1].toInt() * q.groupValues[2].toInt()).toString())
    }

    /**
     * Only opens the space while no parent code is set, because answerCheck expects the
     * multiplication question.
     */
    private fun openParent() {
        compose.tap("Espace parent")
        answerCheck()
    }

    @Test
    fun parentSpaceOpensBehindTheCheckAndSetsTheChosenKid() {
        start()
        compose.tap("Espace parent")
        assertFalse(compose.texts().toString(), "Cette tablette" in compose.texts())
        // A wrong answer keeps the gate shut; the field is cleared before the real answer so the
        // two inputs do not run together.
        compose.type("parent-check", "1")
        assertFalse("Cette tablette" in compose.texts())
        compose.onNodeWithTag("parent-check").performTextClearance()
        answerCheck()
        // Tom is the kid selected when the space opens; tapping Lina's chip switches the settings
        // section to her.
        assertTrue(compose.texts().toString(), "Cette tablette" in compose.texts() && "Temps et jeux · Tom" in compose.texts())
        compose.tap("${lina.emoji} ${lina.name}")
        assertTrue(compose.texts().toString(), "Temps et jeux · Lina" in compose.texts())
        compose.click("limit-45-lina")
        assertEquals(45, prefsStore.dailyLimit(lina))
        // The limit goes to the chosen kid only, so Tom's stays at 0.
        assertEquals(0, prefsStore.dailyLimit(tom))
    }

    @Test
    fun parentCodeReplacesTheSumAndLocksAfterWrongCodes() {
        val a = start().get()
        val store = a.store
        openParent()
        compose.type("parent-code-new", "2468")
        tapText("Enregistrer le code")
        back(a)
        compose.tap("Espace parent")
        assertTrue(compose.texts().toString(), "Code parent" in compose.texts())
        // Three wrong codes in a row bring up the lockout message.
        repeat(3) { compose.type("parent-check", "1111") }
        assertTrue(compose.texts().toString(), "Trop d'essais : réessaie dans 30 s." in compose.texts())
        // Bloqué : même le bon code est refusé, jusqu'à la fin des 30 s.
        compose.type("parent-check", "2468")
        assertFalse("Cette tablette" in compose.texts())
        // store.now is a replaceable lambda, so setting it 31 s ahead steps past the 30 s lock
        // without waiting.
        val t = store.now()
        store.now = { t + 31_000 }
        compose.type("parent-check", "2468")
        assertTrue(compose.texts().toString(), "Cette tablette" in compose.texts())
    }

    @Test
    fun keepInAppPinsNowAndAtTheNextStart() {
        val a = start().get()
        // Propriétaire de l'appareil, l'app devient aussi l'accueil tant qu'elle est épinglée.
        shadowOf(a.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(ComponentName(a, Admin::class.java))
        // Asks for home activities in this package only; the empty list shows that no home screen
        // is active before pinning.
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(a.packageName)
        fun homes() = a.packageManager.queryIntentActivities(home, 0).map { it.activityInfo.name }
        assertEquals(emptyList<String>(), homes())
        openParent()
        compose.click("keep-in-app")
        assertTrue(prefsStore.keepInApp())
        assertTrue(Kiosk.pinned(a))
        assertTrue(compose.texts().toString(), "Épinglée en ce moment." in compose.texts())
        // Pinning while the app is device owner turns Home on as the launcher, and unpinning turns
        // it off again.
        assertEquals(listOf("fr.solnenor.ecole.Home"), homes())
        compose.click("keep-in-app")
        assertFalse(prefsStore.keepInApp() || Kiosk.pinned(a))
        assertEquals(emptyList<String>(), homes())
        // With the setting saved beforehand, a second activity pins itself at start; idling the
        // main looper runs the work it posted before the check.
        prefsStore.setKeepInApp(true)
        val b = start().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(Kiosk.pinned(b))
    }

    @Test
    fun exportSharesEveryKidsProgressAndRepinsOnReturn() {
        prefsStore.grant(lina, 7)
        val c = start()
        val a = c.get()
        openParent()
        compose.click("keep-in-app")
        tapText("Partager la sauvegarde")
        // The share is a chooser wrapping an ACTION_SEND whose stream URI is read back as JSON,
        // keyed by kid id.
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val backup = JSONObject(a.contentResolver.openInputStream(uri)!!.bufferedReader().readText())
        // Each entry is a pair of type tag and value, so index 1 holds the 7 stars granted before
        // start.
        assertEquals(7, backup.getJSONObject("lina").getJSONArray("wallet_lina").getInt(1))
        assertTrue(backup.has("tom"))
        // Le partage a désépinglé l'appli ; le retour la ré-épingle.
        assertFalse(Kiosk.pinned(a))
        // Pause then resume stands in for coming back from the share sheet; Export.repin is
        // cleared once the app is pinned again.
        c.pause().resume()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(Kiosk.pinned(a))
        assertFalse(Export.repin)
    }

    @Test
    fun resetErasesTheChosenKidOnly() {
        prefsStore.grant(lina, 9)
        prefsStore.grant(tom, 4)
        start()
        openParent()
        compose.tap("${lina.emoji} ${lina.name}")
        tapText("Remettre à zéro la progression ${lina.ofName}")
        tapText("Tout effacer")
        assertEquals(0, prefsStore.freeStars(lina))
        // Tom's 4 stars survive Lina's reset.
        assertEquals(4, prefsStore.freeStars(tom))
    }

    @Test
    fun missionStepOpensItsScreenAndShowsDoneAfterwards() {
        val c = start()
        compose.tap("Lina")
        assertTrue(compose.texts().toString(), "Ma mission du jour" in compose.texts())
        // The step list is read first to know the total in "1 sur N".
        val steps = Mission.steps(c.get(), prefsStore, lina)
        compose.click("mission-story")
        assertFalse("Bonjour Lina !" in compose.texts())
        // Fin de l'histoire : son écran marque l'étape et revient.
        Mission.mark(c.get(), c.get().store, lina, Mission.STORY)
        back(c.get())
        assertTrue(compose.texts().toString(), "1 sur ${steps.size}, continue !" in compose.texts() && "Fait, bravo !" in compose.texts())
    }

    @Test
    fun gamesStayShutUntilTheMissionIsDone() {
        val c = start()
        compose.tap("Lina")
        // Before the mission is done, each game tap leaves Lina on her home, so the greeting is
        // still shown.
        for (game in listOf("Logique", "Duel")) {
            compose.tap(game)
            assertTrue(compose.texts().toString(), "Bonjour Lina !" in compose.texts())
        }
        // Marking every step unlocks the games.
        Mission.steps(c.get(), prefsStore, lina).forEach { Mission.mark(c.get(), c.get().store, lina, it.id) }
        compose.tap("Logique")
        assertFalse(compose.texts().toString(), "Bonjour Lina !" in compose.texts())
    }

    @Test
    fun theOwnersTabletOpensOnTheOwnersHomeWithTheProfilesUnder() {
        // With an owner set, the app opens straight on that kid's home; back shows a profile list
        // with only the owner, no Tom.
        prefsStore.setOwner(lina.id)
        val a = start().get()
        assertTrue(compose.texts().toString(), "Bonjour Lina !" in compose.texts())
        back(a)
        assertTrue(compose.texts().toString(), "Espace parent" in compose.texts() && "Lina" in compose.texts() && "Tom" !in compose.texts())
    }

    @Test
    fun timeCountsOnTheKidsScreensUntilTheLimitThenAParentAddsAQuarter() {
        val a = start().get()
        openParent()
        compose.tap("${lina.emoji} ${lina.name}")
        compose.click("limit-30-lina")
        back(a)
        compose.tap("Lina")
        // 29 minutes on the main clock stays under the 30-minute limit; 70 s more brings the total
        // to 30 min 10 s, which passes it.
        compose.mainClock.advanceTimeBy(29 * 60_000L)
        assertFalse(compose.texts().toString(), "C'est fini pour aujourd'hui, Lina !" in compose.texts())
        compose.mainClock.advanceTimeBy(70_000L)
        assertTrue(compose.texts().toString(), "C'est fini pour aujourd'hui, Lina !" in compose.texts())
        assertTrue(prefsStore.secondsToday(lina) >= 30 * 60)
        // Les histoires restent ouvertes.
        compose.tap("📖  Écouter une histoire")
        assertFalse("C'est fini pour aujourd'hui, Lina !" in compose.texts())
        back(a)
        // The extension also sits behind the parent gate and adds 15 minutes.
        compose.tap("Rallonger (parent)")
        answerCheck()
        assertFalse(compose.texts().toString(), "C'est fini pour aujourd'hui, Lina !" in compose.texts())
        assertEquals(15, prefsStore.extraMinutes(lina))
    }

    @Test
    fun aNewDayStartsNewCountersAndMission() {
        prefsStore.setDailyLimit(lina, 30)
        // 31 minutes already counted against a 30-minute limit, so Lina's home opens on the end
        // screen with the story step done.
        prefsStore.addSeconds(lina, 31 * 60)
        prefsStore.markMission(lina, Mission.STORY)
        val c = start()
        compose.tap("Lina")
        assertTrue(compose.texts().toString(), "C'est fini pour aujourd'hui, Lina !" in compose.texts() && "Fait, bravo !" in compose.texts())
        val t = c.get().store.now()
        // Moves the store clock one day (86,400,000 ms) ahead.
        c.get().store.now = { t + 86_400_000L }
        // La vérification de chaque minute voit le nouveau jour.
        compose.mainClock.advanceTimeBy(61_000L)
        assertFalse(compose.texts().toString(), "C'est fini pour aujourd'hui, Lina !" in compose.texts())
        assertTrue(compose.texts().toString(), "Fait, bravo !" !in compose.texts())
    }
}
