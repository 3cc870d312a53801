package fr.solnenor.ecole

import org.json.JSONArray
import org.json.JSONObject

/** Couche « famille » : sérialisation sync (messages, équipes) + réactions. */
object Family {
    val REACTIONS = listOf("❤️", "😄", "👍", "💪")

    /** Ajoute au corps de synchro les réactions aux messages en attente + la semaine d'équipes. */
    fun syncBody(store: Store, body: JSONObject) {
        val react = store.msgPending()
        // The key is left out entirely when no reactions are pending.
        if (react.isNotEmpty()) body.put("msg_react", JSONArray(react))
        body.put("team_week", store.weekKey())
    }

    /** Points d'équipe de la semaine (champ "team_<semaine>"). */
    fun teamExtra(store: Store, kid: Kid, extra: JSONObject) {
        extra.put("team_${store.weekKey()}", store.teamPoints(kid))
    }

    /** Traite la réponse de synchro : messages, état d'équipes, accusés. */
    fun handle(store: Store, j: JSONObject, body: JSONObject?) {
        j.optJSONArray("msgs")?.let { store.setMessages(it) }
        j.optJSONObject("team")?.let { store.setTeamState(it) }
        // Clearing needs both the server acknowledgement and the body that was sent. Only the
        // strings from that body are passed, so reactions queued after it was built are not
        // included.
        if (j.optBoolean("msg_react_ok") && body != null) {
            body.optJSONArray("msg_react")?.let { a ->
                store.clearMsgPending(List(a.length()) { a.getString(it) })
            }
        }
    }
}
