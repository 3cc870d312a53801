/*
 * Covers the cinema that a kid pays for with stars: the paywall, the age-filtered catalogue, the
 * player, the daily timer and the parent settings. Most tests place a catalogue and optional video
 * files where Cine looks for them, seed stars through Store.earn, then drive the UI and read the
 * results back from the activity's store. Before each test, Cine, VideoCache and Content are
 * reset, so catalogue and cache state never leak between tests. One test relies instead on a media
 * server described by the "stubs.dir" and "stubs.data" system properties.
 */
package fr.solnenor.ecole

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Le cinéma payé en étoiles : la porte, le catalogue, le lecteur, le temps du jour et les réglages parent. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class CineTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val lina = KIDS.first { it.id == "lina" }
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun clean() { Cine.resetForTest(); VideoCache.resetForTest(); Content.reset() }

    /** Le catalogue là où Cine le range, et les vidéos [cached] déjà sur la tablette. */
    private fun shelf(vararg cached: String) {
        // Each cached id becomes a 64-byte file "<id>.mp4" holding the bytes 0 to 63.
        val dir = VideoCache.dir(app, VideoCache.Shelf.CINE)
        File(dir, "catalogue.json").writeText(CATALOGUE)
        for (v in cached) File(dir, "$v.mp4").writeBytes(ByteArray(64) { it.toByte() })
    }

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    // Dialogues compris (ils ont leur propre racine).
    private fun has(t: String) = compose.onAllNodes(hasText(t), true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Searches the view tree depth first and returns the first VideoView, or null when there is
     * none.
     */
    private fun videoView(v: View): VideoView? = v as? VideoView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { videoView(g.getChildAt(it)) } }

    @Test
    fun unlockOpenTheDayAndWatch() {
        shelf("conte-loup")
        // 203 stars cover the 200-star unlock plus the 3-star day, which is why the wallet ends at
        // 0 below.
        Store(app).earn(lina, 203, lesson = true)
        val a = start()
        compose.tap("Lina"); compose.tap("Cinéma")
        // Two videos count for this kid: "volcan" belongs to a channel above the kid's age, and
        // "tom-only" lists another kid.
        assertTrue(compose.texts().toString(), has("2 vidéos t'attendent, sans publicité, et la recherche sur YouTube."))
        compose.tap("Débloquer · 200 ★")
        assertTrue(has("Débloquer le cinéma pour toujours ?"))
        compose.tap("OK")
        assertTrue(has("🔓 Cinéma débloqué pour toujours"))
        compose.tap("Ouvrir pour aujourd'hui · 3 ★")
        assertTrue(has("Ouvrir le cinéma pour aujourd'hui ?"))
        compose.tap("OK")
        assertEquals(0, a.store.wallet(lina))
        // Le temps du jour tourne ; le catalogue ne montre que les chaînes de son âge et ses vidéos.
        val t = compose.texts()
        // A fresh day shows 20:00 on the timer.
        assertTrue(t.toString(), "⏱ 20:00" in t && "🎬 Le catalogue" in t && "Contes animés" in t && "Nature" in t)
        assertTrue(t.toString(), "Le loup et les sept chevreaux" in t && "La forêt en automne" in t)
        assertFalse(t.toString(), "Petits savants" in t || "Le volcan qui gronde" in t || "Le match de Tom" in t)
        compose.tap("Nature")
        assertTrue(has("La forêt en automne") && !has("Le loup et les sept chevreaux"))
        compose.tap("Tout")
        assertTrue(has("📥 Sur la tablette"))
        compose.tap("Le loup et les sept chevreaux")
        assertTrue(has("Retour à mon cinéma"))
        // La vidéo va jusqu'au bout : elle est vue.
        val vv = videoView(a.window.decorView)!!
        // Completion is fired through the Robolectric shadow's listener, and the app records the
        // video as seen.
        shadowOf(vv).onCompletionListener.onCompletion(null)
        assertEquals(setOf("conte-loup"), a.store.cineSeen(lina))
        // Sous la grande vidéo : on fait défiler jusqu'au bouton.
        compose.scrollTo(hasText("Retour à mon cinéma"))
        compose.tap("Retour à mon cinéma")
        assertTrue(compose.texts().toString(), has("✓ Déjà vue"))
    }

    @Test
    fun watchAVideoOfTheMediaServer() {
        // Both paths come from system properties; the !! makes the test stop at once if they are
        // absent.
        val stubs = File(System.getProperty("stubs.dir")!!)
        val data = File(System.getProperty("stubs.data")!!)
        // En Wi-Fi (les films l'attendent), la tablette connue du panneau.
        online(wifi = true)
        Store(app).earn(lina, 203, lesson = true)
        val a = start()
        wait("the tablet's key") { Sync.key(app).isNotEmpty() }
        compose.tap("Lina"); compose.tap("Cinéma")
        // The catalogue here comes from the server, which offers two videos for this kid.
        wait("the catalogue") { Cine.catalogue(app).videos.size == 2 }
        compose.tap("Débloquer · 200 ★"); compose.tap("OK")
        compose.tap("Ouvrir pour aujourd'hui · 3 ★"); compose.tap("OK")
        compose.tap("Comment naît un volcan ?")
        wait("the video") { Cine.local(app, "volcans01.mp4") != null }
        // The downloaded file must match the server's copy byte for byte.
        assertTrue(Cine.local(app, "volcans01.mp4")!!.readBytes().contentEquals(File(stubs, "media/cine/volcans01.mp4").readBytes()))
        compose.waitForIdle()
        shadowOf(videoView(a.window.decorView)!!).onCompletionListener.onCompletion(null)
        assertEquals(setOf("volcans01"), a.store.cineSeen(lina))
        val seen = File(data, "cseen-lina.txt")
        // The server keeps seen videos per kid in "cseen-lina.txt", one id per line.
        wait("the seen video at the server") { seen.isFile && "volcans01" in seen.readLines() }
    }

    @Test
    fun refusedWhenStarsAreShort() {
        shelf()
        // 150 stars against the 200 price leave 50 missing, and the refusal spends nothing.
        Store(app).earn(lina, 150, lesson = true)
        val a = start()
        compose.tap("Lina"); compose.tap("Cinéma")
        assertTrue(has("Il te manque 50 ★."))
        compose.tap("Débloquer · 200 ★")
        assertTrue(has("Il te manque 50 ★ pour débloquer le cinéma. Rien n'a été dépensé."))
        assertFalse(has("Débloquer le cinéma pour toujours ?"))
        assertEquals(150, a.store.wallet(lina))
        // Assez pour débloquer, pas pour le jour.
        a.store.earn(lina, 51, lesson = true)
        compose.tap("Débloquer · 200 ★"); compose.tap("OK")
        assertTrue(a.store.cineUnlocked(lina))
        compose.tap("Ouvrir pour aujourd'hui · 3 ★")
        assertTrue(has("Il te manque 2 ★ pour aujourd'hui. Rien n'a été dépensé."))
        assertEquals(1, a.store.wallet(lina))
        // Zero time left means no day was opened by the refused payment.
        assertEquals(0L, a.store.cineLeftMs(lina))
    }

    @Test
    fun theDayEndsWhenTimeIsUp() {
        shelf()
        // A final wallet of 7 below is 210 − 200 − 3, so the test expects cineUnlock to charge the
        // unlock price as well as the day.
        Store(app).run { earn(lina, 210, lesson = true); cineUnlock(lina); setCineMinutes(lina, 10) }
        val a = start()
        compose.tap("Lina"); compose.tap("Cinéma")
        compose.tap("Ouvrir pour aujourd'hui · 3 ★"); compose.tap("OK")
        assertTrue(has("⏱ 10:00"))
        // After 6 s the 5-second save has fired at least once, so at least 5 seconds are recorded.
        compose.mainClock.advanceTimeBy(6_000)
        compose.waitForIdle()
        // Les secondes regardées sont écrites toutes les 5 s.
        assertTrue(a.store.cineUsedToday(lina) >= 5)
        // Ten more minutes pass the 10-minute budget, which ends the session with a toast and
        // returns to the home screen.
        compose.mainClock.advanceTimeBy(10 * 60_000L)
        compose.waitForIdle()
        assertEquals("C'est fini pour aujourd'hui, on reprend demain", ShadowToast.getTextOfLatestToast())
        assertTrue(compose.texts().toString(), has("Bonjour Lina !"))
        assertEquals(0L, a.store.cineLeftMs(lina))
        // Revenir le même jour ne fait rien payer de plus.
        compose.tap("Cinéma")
        assertTrue(has("🌙 C'est fini pour aujourd'hui, on reprend demain"))
        assertFalse(has("Ouvrir pour aujourd'hui · 3 ★"))
        // Coming back the same day charges nothing more, so the wallet stays at 7.
        assertEquals(7, a.store.wallet(lina))
    }

    @Test
    fun parentSetsTheCinema() {
        shelf()
        val a = start()
        compose.tap("Espace parent")
        val q = compose.texts().firstNotNullOf { Regex("Combien font (\\d) × (\\d) \\?").find(it) }
        compose.type("parent-check", (q.groupValues[1].toInt() * q.groupValues[2].toInt()).toString())
        compose.tap("${lina.emoji} ${lina.name}")
        compose.click("cine-min-10-lina")
        assertEquals(10, a.store.cineMinutes(lina))
        compose.click("cine-punlock-lina-manual")
        compose.type("cine-punlock-lina-field", "55")
        compose.click("cine-punlock-lina-manual-ok")
        // The typed 55 is expected to be stored as 50.
        assertEquals(50, a.store.cineUnlockPrice(lina))
        compose.click("cine-psession-lina-reset")
        // The reset brings the day price to 0.
        assertEquals(0, a.store.cineSessionPrice(lina))
        // Une chaîne au-dessus de son âge ne s'allume pas ; une autre s'éteint.
        compose.scrollTo(hasTestTag("cine-chan-sciences-lina"))
        compose.onNodeWithTag("cine-chan-sciences-lina").assertIsNotEnabled()
        compose.click("cine-chan-nature-lina")
        assertEquals(setOf("nature"), a.store.cineOff(lina))
        // With "nature" off, the only remaining video is the one in "contes"; "sciences" stays out
        // because of the age limit.
        assertEquals(listOf("conte-loup"), Cine.videosFor(a.store, a, lina).map { it.id })
        compose.click("cine-on-lina")
        assertFalse(a.store.cineOn(lina))
        a.onBackPressedDispatcher.onBackPressed(); compose.waitForIdle()
        compose.tap("Lina")
        // The grid is scrolled to "Récompenses" before checking, so the absence of "Cinéma" is
        // checked with the grid scrolled.
        compose.onNodeWithTag("home-grid").performScrollToNode(hasText("Récompenses"))
        assertFalse(compose.texts().toString(), has("Cinéma"))
    }

    /**
     * Holds three channels of ages 6, 5 and 9 and four videos. An empty "kids" list makes a video
     * open to every kid, while ["tom"] keeps it from other kids.
     */
    companion object {
        // Lina (CE1) a 7 ans : « sciences » (9 ans) lui reste fermé ; « tom-only » est pour Tom seul.
        val CATALOGUE = """
            {"version": 3,
             "channels": [
               {"id": "contes", "label": "Contes animés", "age": 6, "themes": ["contes"]},
               {"id": "nature", "label": "Nature", "age": 5, "themes": ["animaux", "saisons"]},
               {"id": "sciences", "label": "Petits savants", "age": 9, "themes": ["sciences"]}
             ],
             "videos": [
               {"id": "conte-loup", "title": "Le loup et les sept chevreaux", "channel": "contes", "duration": 420, "kids": []},
               {"id": "foret", "title": "La forêt en automne", "channel": "nature", "duration": 300, "kids": []},
               {"id": "volcan", "title": "Le volcan qui gronde", "channel": "sciences", "duration": 360, "kids": []},
               {"id": "tom-only", "title": "Le match de Tom", "channel": "nature", "duration": 200, "kids": ["tom"]}
             ]}
        """.trimIndent()
    }
}
