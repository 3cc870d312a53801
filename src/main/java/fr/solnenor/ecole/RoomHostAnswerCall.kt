package fr.solnenor.ecole

import android.content.Context

import org.json.JSONObject

/** Protocole Salon : répondre à une invitation reçue (oui/non). */
internal suspend fun roomHostAnswerCall(ctx: Context, kid: Kid, inv: RoomHub.Invite, yes: Boolean): JSONObject? =
    Room.call(ctx, kid, "answer") {
        put("id", inv.id)
        // Uses the same "answer" verb as a refusal; only the accept flag differs.
        put("accept", yes)
    }
