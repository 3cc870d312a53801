package fr.solnenor.ecole

import android.content.Context

import org.json.JSONObject

/** Protocole Salon : réponse explicite « non » à une invitation Salon. */
internal suspend fun roomHostNoCall(ctx: Context, kid: Kid, inv: RoomHub.Invite): JSONObject? =
    Room.call(ctx, kid, "answer") {
        put("id", inv.id)
        // Always false: the same request as roomHostAnswerCall with yes = false.
        put("accept", false)
    }
