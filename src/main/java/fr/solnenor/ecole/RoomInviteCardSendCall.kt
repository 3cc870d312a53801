package fr.solnenor.ecole

import android.content.Context

import org.json.JSONObject

/** Protocole Salon : envoi d'une invitation (n, g). */
internal suspend fun roomInviteCardSendCall(ctx: Context, kid: Kid, n: Int, g: String): JSONObject? =
    Room.call(ctx, kid, "invite") { b ->
        b.put("n", n)
        // n and g are sent as given, with no check here.
        b.put("g", g)
    }
