package fr.solnenor.ecole

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/** Protocole Salon : réponse à une salle en attente (« idle »).
 *  Donne les blocs faits, les cours, les jeux et le défi du jour. */
internal suspend fun roomHostIdleCall(ctx: Context, kid: Kid, st: Store): JSONObject? = Room.call(ctx, kid, "idle") { b ->
    b.put("done", st.blocsDone(kid))
    b.put("courses", Blocs.COURSES)
    b.put("games", JSONArray(Room.GAMES))
    // Room.GAMES is wrapped in a JSONArray so it is sent as a JSON list.
    b.put("defi", if (st.defiOk(kid)) st.dayNumber() else 0L)   // défi réussi → numéro du jour, sinon 0
}
