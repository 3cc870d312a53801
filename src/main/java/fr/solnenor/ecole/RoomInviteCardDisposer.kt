package fr.solnenor.ecole

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

/** Annule l'invitation envoyée encore en attente quand la carte disparaît. */
class RoomInviteCardDisposer(
    private val ctx: Context,
    private val kid: Kid,
) : DisposableEffectResult {
    override fun dispose() {
        // Only a still-pending invite is cancelled; answered invites are left alone.
        if (RoomHub.sent.value?.state == "pending")
            RoomHub.cancelSent(ctx, kid)
    }
}
