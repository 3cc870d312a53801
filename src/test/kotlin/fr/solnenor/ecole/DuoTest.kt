package fr.solnenor.ecole

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import org.json.JSONArray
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
import java.io.File

/** La partie à deux : Tom sur la tablette de l'app, Lina sur une autre tablette que le test tient
 *  par le protocole du salon (learn_room du panneau, stubs/Panel.kt). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class DuoTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val tom = KIDS.first { it.id == "tom" }
    private val lina = KIDS.first { it.id == "lina" }
    private val tablet = "b0".repeat(8)
    private val key = "c1".repeat(16)

    /** La tablette de Lina, connue du panneau. */
    private fun otherTablet() = File(System.getProperty("stubs.data")!!, "tablets/$tablet").let {
        it.mkdirs(); File(it, "key").writeText(key)
    }

    /** Lina envoie [op] au salon. */
    private fun lina(op: String, fill: JSONObject.() -> Unit = {}): JSONObject =
        Room.post(JSONObject().put("action", "learn_room").put("tablet", tablet).put("key", key)
            .put("kid", lina.id).put("op", op).apply(fill))!!

    /** Lina envoie son état [s] dans la partie [id] ; la réponse du salon. */
    private fun play(id: String, s: JSONObject) = lina("play") { put("id", id); put("n", 1); put("s", s) }

    private fun here() = lina("idle") { put("done", 0); put("courses", Blocs.COURSES); put("games", JSONArray(Room.GAMES)) }

    /** Attend [what], Lina restant présente et le temps de l'app avançant. */
    private fun until(what: String, ok: () -> Boolean) = wait(what) {
        here(); compose.mainClock.advanceTimeBy(250); ok()
    }

    private fun tagged(tag: String) = runCatching {
        compose.onNodeWithTag(tag, useUnmergedTree = true).fetchSemanticsNode().config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }
    }.getOrDefault("")

    private fun open(vararg taps: String): Store {
        otherTablet()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        wait("the first sync") { Room.allowed(activity, activity.store) }
        compose.tap("Tom")
        taps.forEach { compose.tap(it) }
        return activity.store
    }

    @Test
    fun tomInvitesLinaToACourseAndEachSeesTheOther() {
        // Les parcours sans la mission d'abord.
        Store(RuntimeEnvironment.getApplication()).setGamesAfterMission(tom, false)
        open("Parcours")
        until("Lina to show on Tom's card") { "choisis un parcours" in tagged("room-card-note") }
        compose.click("room-card")
        compose.click("room-course-1")
        var invite: JSONObject? = null
        until("Tom's invitation") { invite = here().optJSONObject("invite"); invite != null }
        assertEquals(1, invite!!.getInt("n"))
        assertEquals("blocs", invite!!.getString("g"))
        val id = invite!!.getString("id")
        assertTrue(lina("answer") { put("id", id); put("accept", true) }.getBoolean("ok"))
        until("the course for two") { "1. ${Blocs.NAMES[0]}" in compose.texts() }
        // Lina avance et envoie son état ; elle reçoit celui de Tom.
        val s = JSONObject().put("x", 1.0).put("z", 2.0).put("gates", 1).put("fin", false).put("es", 0)
        var tomSeen: JSONObject? = null
        until("Tom and Lina to see each other") {
            tomSeen = play(id, s).optJSONObject("peer")?.optJSONObject("s")
            tomSeen != null && tagged("duo-peer").startsWith("Lina joue avec toi")
        }
        assertEquals(0, tomSeen!!.getInt("gates"))
        // Tom envoie « Bravo ! » : l'état que reçoit Lina le porte, avec sa séquence.
        compose.click("duo-emote-1")
        until("Tom's emote") { tomSeen = play(id, s).optJSONObject("peer")?.optJSONObject("s"); tomSeen?.optInt("es") == 1 }
        assertEquals(Room.EMOTES.indexOf("Bravo !") + 1, tomSeen!!.getInt("em"))
        // Lina arrive au drapeau, puis quitte la partie.
        s.put("fin", true)
        until("Lina's flag") { play(id, s); "🏁" in tagged("duo-peer") }
        lina("leave") { put("id", id); put("reason", "left") }
        until("Lina gone") { tagged("duo-peer").startsWith("Lina est parti") }
        // Tom s'en va : Lina l'apprend.
        compose.tap("Retour")
        until("Tom gone") { play(id, s).optString("gone") == "left" }
    }

    @Test
    fun linaInvitesTomToTheIslesAfterHisMission() {
        val store = open()
        fun invite(): String = lina("invite") { put("n", 1); put("g", "iles") }.getString("id")
        // Les jeux attendent la mission : la carte ne propose que « D'accord », qui refuse.
        until("Tom on the panel") { here().optJSONObject("peer")?.optBoolean("here") == true }
        val first = invite()
        until("the mission card") { "Finis ta mission du jour pour jouer avec Lina." in compose.texts() }
        compose.click("room-mission-ok")
        until("Tom's refusal") { here().optJSONObject("sent")?.optString("state") == "refused" }
        assertEquals(first, here().getJSONObject("sent").getString("id"))
        // Sans la mission d'abord, l'invitation se joue.
        store.setGamesAfterMission(tom, false)
        val id = invite()
        until("the invitation") { "Lina t'invite sur les îles !" in compose.texts() }
        compose.click("room-accept")
        until("Tom's yes") { here().optJSONObject("sent")?.optString("state") == "accepted" }
        until("the isles for two") { compose.texts().contains("Les îles") && tagged("duo-peer").isNotEmpty() }
        // Lina a vu le port ; Tom y marche, vers Gaspard : une étoile chacun pour l'île vue à deux.
        val before = store.wallet(tom)
        val s = JSONObject().put("x", 5.0).put("z", 5.0).put("vi", JSONArray(listOf("port"))).put("es", 0)
        compose.tapIsleAt(11.5f, 3.5f)
        until("the shared isle") {
            play(id, s)
            "visitée à deux : +1 ⭐" in tagged("duo-peer")
        }
        assertEquals(before + 1, store.wallet(tom))
        assertTrue(tagged("duo-peer").startsWith("Lina joue avec toi"))
        // Sur les îles, le prochain envoi de la boucle porte l'émote de Tom.
        compose.click("duo-emote-3")
        until("Tom's emote") { play(id, s).optJSONObject("peer")?.optJSONObject("s")?.optInt("em") == 4 }
        compose.tap("Retour")
        until("Tom gone") { play(id, s).optString("gone") == "left" }
    }
}
