package fr.solnenor.ecole

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject

/** Shared live state of the room (Room.kt): heartbeat (peer alive + courses done),
  * invitations received and sent. One instance for the whole app. */
object RoomHub {
    val peerHere = mutableStateOf(false)
    val peerDone = mutableIntStateOf(0)
    val peerCourses = mutableIntStateOf(5)
    /** Which games the peer offers (server "games"), see peerCan. */
    val peerGames = mutableStateOf(listOf("blocs"))
    val peerDefi = mutableLongStateOf(-1L)
    /**
     * False whenever the peer is absent, whatever games it lists.
     */
    fun peerCan(g: String) = peerHere.value && peerGames.value.contains(g)
    val invite = mutableStateOf<Invite?>(null)
    val sent = mutableStateOf<Sent?>(null)
    /** Short message shown to the user. */
    val note = mutableStateOf<String?>(null)
    /** Id of the invite being answered: while it matches the current invite, apply()
      * keeps that invite even if the server no longer reports it. */
    @Volatile var answering: String? = null
    /** Game code of the duel currently being played. */
    @Volatile var playing: String? = null
    /** Set while my sent challenge is waiting; cleared by cancelSent. */
    @Volatile var waiting = false

    data class Sent(val id: String, val n: Int, val state: String, val at: Long = System.currentTimeMillis(), val g: String = "blocs")
    data class Invite(val id: String, val from: Kid, val n: Int, val until: Long, val g: String = "blocs")

    /** Cancel my pending challenge: UI, "waiting" flag and — if it is still pending —
      * server-side cancel. */
    fun cancelSent(ctx: Context, kid: Kid) {
        val s = sent.value ?: return
        sent.value = null
        waiting = false
        /**
         * Cleared locally first; only a still pending challenge is cancelled on the server, on a
         * separate thread.
         */
        if (s.state == "pending") Thread { Room.call(ctx, kid, "cancel") { put("id", s.id) } }.start()
    }

    /** My side's reaction to a server reply. `now` given by the caller so the
      * countdowns do not drift. */
    fun apply(kid: Kid, r: JSONObject?, now: Long = System.currentTimeMillis()) {
        // A failed or missing reply only marks the peer absent; other fields keep their last
        // values.
        if (r == null || !r.optBoolean("ok")) { peerHere.value = false; return }
        // With no peer object, the course count returns to 5.
        if (r.optJSONObject("peer") == null) peerCourses.intValue = 5
        r.optJSONObject("peer")?.let {
            peerHere.value = it.optBoolean("here")
            peerDone.intValue = it.optInt("done")
            peerDefi.longValue = it.optLong("defi", -1)
            // Clamped, e.g. 3 becomes 5; coerceIn throws if Blocs.COURSES is below 5.
            peerCourses.intValue = it.optInt("courses", 5).coerceIn(5, Blocs.COURSES)
            // Unknown codes are dropped, so an array of only unknown codes leaves an empty list. A
            // missing array falls back to blocs.
            peerGames.value = it.optJSONArray("games")?.let { a ->
                (0 until a.length()).map { i -> a.optString(i) }.filter { i -> i in Room.GAMES }
            } ?: listOf("blocs")
        }
        // freeze the invite while it is being answered, even if the server
        // stops reporting it
        invite.value = run {
            if (answering == null || invite.value?.id != answering) {
                // "left" is in seconds: left 30 gives until = now + 30000 ms.
                r.optJSONObject("invite")?.let { inv ->
                    Invite(
                        inv.optString("id"), Room.partner(kid), inv.optInt("n"),
                        now + inv.optInt("left") * 1000L, inv.optString("g", "blocs")
                    )
                        .takeIf {
                            // An invite with a bad id, count or game becomes null, which clears
                            // the current one.
                            it.id.matches(Regex("[a-f0-9]{12}"))
                                && it.n in 1..Blocs.COURSES && it.g in Room.GAMES
                        }
                }
            } else invite.value   // answering: keep the current invite
        }
        // update the state of my sent challenge when the server reports it
        r.optJSONObject("sent")?.let { s ->
            val cur = sent.value
            // Only a report for the same id updates the state.
            if (cur != null && s.optString("id") == cur.id)
                sent.value = cur.copy(state = s.optString("state"))
        }
    }
}
