package fr.solnenor.ecole

import android.content.Context

import org.json.JSONObject

/** Protocole Salon : envoi d'une invitation (n, g). */
internal suspend fun roomInviteCardSendCall(ctx: Context, kid: Kid, n: Int, g: String): JSONObject? =
    Room.call(ctx, kid, "invite") {
        put("n", n)
        // n and g are sent as given, with no check here.
        put("g", g)
    }
