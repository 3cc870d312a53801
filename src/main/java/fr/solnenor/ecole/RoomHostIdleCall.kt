package fr.solnenor.ecole

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/** Protocole Salon : réponse à une salle en attente (« idle »).
 *  Donne les blocs faits, les cours, les jeux et le défi du jour. */
internal suspend fun roomHostIdleCall(ctx: Context, kid: Kid, st: Store): JSONObject? = Room.call(ctx, kid, "idle") {
    put("done", st.blocsDone(kid))
    put("courses", Blocs.COURSES)
    put("games", JSONArray(Room.GAMES))
    // Room.GAMES is wrapped in a JSONArray so it is sent as a JSON list.
    put("defi", if (st.defiOk(kid)) st.dayNumber() else 0L)   // défi réussi → numéro du jour, sinon 0
}
