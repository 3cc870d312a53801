package fr.solnenor.ecole

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicBoolean

/** Quitter la partie à deux : « leave » au salon, pour le temps écoulé ou un départ. */
internal fun leaveRoom(ctx: Context, kid: Kid, duo: String) =
    Room.call(ctx, kid, "leave") { put("id", duo); put("reason", if (Room.timeUp) "time" else "left"); put("fin", false) }

/**
 * Quitter le salon : relâche la partie ET prévient l'autre.
 * [leftSent] rend l'envoi idempotent : on n'envoie qu'un seul « leave ».
 */
internal class LeaveRoomEffect(
    private val duo: String?,
    private val leftSent: AtomicBoolean,
    private val ctx: Context,
    private val kid: Kid,
) : DisposableEffectResult {
    override fun dispose() {
        if (duo != null) {
            RoomHub.playing = null
            // compareAndSet lets only the first dispose send "leave". The flag is shared, so
            // anyone else holding it who already sent one also stops this send.
            if (leftSent.compareAndSet(false, true)) {
                // The call runs on its own thread, so dispose returns without waiting on it.
                Thread {
                    Room.call(
                        ctx,
                        kid,
                        "leave"
                    ) {
                        put("id", duo); put(
                            "reason",
                            if (Room.timeUp)
                                "time" else "left"
                        ); put("fin", false)
                    }
                }.start()
            }
        }
    }
}
