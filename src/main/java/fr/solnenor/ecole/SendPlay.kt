package fr.solnenor.ecole

import android.content.Context
import org.json.JSONObject

/** Envoie l'état de la partie au salon. */
internal fun sendPlay(ctx: Context, kid: Kid, duo: String, state: JSONObject) =
    Room.call(ctx, kid, "play") { put("id", duo); put("n", 1); put("s", state) }
